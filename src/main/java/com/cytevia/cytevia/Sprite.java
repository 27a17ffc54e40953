/*
 * Holds a bitmap with position, scale and rotation, with width and height kept equal to the scaled
 * bitmap size by the setters; loadImage decodes an asset into a bitmap.
 */
package com.cytevia.cytevia;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Sprite {
public int x=0,y=0;//координаты верхнего левого угла
 public float scal_x=1,scal_y=1,rotate=.0f;
		public int width,height;
		public Bitmap bmp;
		public  void setScale(float x_scal,float y_scal){
			scal_x=x_scal;scal_y=y_scal;
			// bmp must be set before any scaling call; sizes are truncated, e.g. 0.5 on a 201 px
			// bitmap gives 100.
			width=(int)(scal_x*bmp.getWidth());
			height=(int)(scal_y*bmp.getHeight());
		}
		public void setSize(int new_w,int new_h){
			setScale((new_w*1.F)/bmp.getWidth(),(new_h*1.F)/bmp.getHeight());
		}
		public void setSizeW(int new_w){
			// Using one factor for both axes keeps the aspect ratio.
			float x=(1.F*new_w)/bmp.getWidth();
			setScale(x,x);
		}
		/**
		 * вызвать при необходимости освобождения памяти
		 */
		public void free(){
			if (bmp!=null && (bmp.isRecycled()==false))bmp.recycle();
		}

		public Sprite(){
		}
static public Bitmap loadImage(AssetManager ass,String filename) {
	Bitmap bitmap = null;
	BitmapFactory.Options opts = new BitmapFactory.Options();
	// RGB_565 drops alpha to save memory; on IOException the method returns null.
	opts.inPreferredConfig = Bitmap.Config.RGB_565;
	try {
		InputStream is = ass.open(filename);
		InputStream buffer = new BufferedInputStream(is);
		Bitmap tmp_bmp=BitmapFactory.decodeStream(buffer, null, opts);
		buffer.close();
		bitmap = tmp_bmp;
	} catch (IOException e) {
		e.printStackTrace();
	}
	return bitmap;
}
}
