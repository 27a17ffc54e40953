/*
 * Reads an image pack asset whose header lists each image's name and start offset, then decodes
 * requested images as Android bitmaps, either from a copy held in memory or by streaming the asset
 * again. The constructor fills the parallel names, offsets and sizes arrays that every later call
 * depends on. getImages and get_offsets_and_sizes turn names into indices through get_noms, and
 * getImages picks the memory or file path by whether raw_data was loaded. The asset manager is a
 * static field, so the most recently constructed pack sets it for all instances.
 */
package com.cytevia.cytevia;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PackIMG {
	private String names[];
	private int sizes[],offsets[];
	private int colIMG;
	private String filename;
	private byte raw_data[]=null;
	private static AssetManager assets;
	public PackIMG(AssetManager assetManager, String fileName,boolean in_mem) {
		try {
			assets = assetManager;
			filename=fileName;
			InputStream inputStream = assets.open(filename);
			DataInputStream bis = new DataInputStream(inputStream);
			// available() is read before any header byte is consumed, so total_len is the whole
			// asset length and the stored offsets count from the very start of the asset.
			int total_len=bis.available();
			colIMG=bis.readUnsignedShort();
			names= new String [colIMG];
			offsets= new int [colIMG];
			sizes = new int[colIMG];
			byte []buf= new byte [256];
			for (int i=0;i<colIMG;i++){
				int len;
				 // Each header entry is a one-byte name length, the name in Cp1251, then a 4-byte
				 // big-endian offset; a size is known only when the next offset arrives, e.g.
				 // offsets 100 and 150 give sizes[0]=50.
				 len=bis.readUnsignedByte();
				 bis.readFully(buf,0,len);
				 names[i]=new String(buf,0, len,"Cp1251");
				 bis.readFully(buf,0,4); 
				 offsets[i]=bytesToInt(buf, 0);
				 if (i>0) sizes[i-1]=offsets[i]-offsets[i-1];
			}
			sizes[colIMG-1]=total_len-offsets[colIMG-1];//последний файл идёт до конца
			if (in_mem){
				// raw_data starts at the first image's offset, so positions inside it are
				// offsets[i]-offsets[0].
				raw_data= new byte [total_len-offsets[0]];
				bis.readFully(raw_data);				
			}
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * получить список смещений и размеров файлов по именам -
	 * для отсутствующих будет (-1,-1)
	 * 
	 * @param imageNames
	 *            - массив имен в любом порядке
	 * @return {{смещение, размер}, ...}
	 */
	public int [][] get_offsets_and_sizes(String [] imageNames){
		int[] files=get_noms(imageNames);
		int [][] res;
		int len=imageNames.length;
		res=new int [len][2];//(res[][0]) //смещение (res[][1]) // размер
		for(int i=0;i<len;i++){
			// Names not found in the pack get -1 for both offset and size.
			if (files[i]<0){res[i][0]=-1;res[i][1]=-1;}
			else{res[i][0]=offsets[files[i]];res[i][1]=sizes[files[i]];}
		}
		return  res;
	}
	/**
	 * пытается сопоставить имена их номерам
	 * @param imageNames - массив из имен файлов
	 * @return номера файлов (или -1, если не нашло) 
	 */
	private int []get_noms(String [] imageNames){
		int[] files;
		files= new int [imageNames.length];
		// Every slot starts at -1 so null or unmatched names stay marked missing; if the pack
		// repeats a name, the first match wins.
		for(int i=0;i<files.length;i++)files[i]=-1;
		for(int i=0;i<files.length;i++){
			if (imageNames[i]!=null){
				for (int j=0;j<colIMG;j++){
					if (names[j].equals(imageNames[i])){files[i]=j;break;}
				}
			}
		}
		return  files;
	}
	/**
	 * создает из файла доступный массив битмапов и возвращает 
	 * @param imageNames -имена файлов
	 * @param mutable - нужны ли изменяемые битмапы
	 * @return массив загруженных битмапов по входному массиву
	 */
	public Bitmap[] getImages(String [] imageNames,boolean mutable) {
		int []files=get_noms(imageNames);
		Bitmap [] res;
		if (raw_data==null) res=getImagesFromFile(files, mutable);
		else res=getImagesFromMemory(files,mutable);
		return res;
	}
	private Bitmap [] getImagesFromMemory(int [] files,boolean mutable){
		int len=files.length;
		Bitmap [] res = new Bitmap[len];
		BitmapFactory.Options opts=null;
		// inMutable exists only from API 11; older versions decode immutably and are copied below.
		if (android.os.Build.VERSION.SDK_INT >10 &&mutable) {
			opts = new BitmapFactory.Options();
			opts.inMutable = mutable;
		}
		for(int i=0;i<len;i++){
			int tmp=files[i];
			if (tmp>=0){
				
				// A name requested more than once reuses the bitmap already decoded for its
				// earlier position.
				for (int j=0; j <i;j++){
					if (tmp==files[j]){res[i]=res[j];break;}
				}
				if (res[i]==null){
				int te_offset=offsets[tmp]-offsets[0];//смещение в raw_data
				Bitmap tbmp;
				int te=sizes[tmp];
				if (opts!=null){tbmp=BitmapFactory.decodeByteArray(raw_data,te_offset, te,opts);}
				else {
					tbmp=BitmapFactory.decodeByteArray(raw_data, te_offset, te);
				}
				if (android.os.Build.VERSION.SDK_INT <11 && mutable ){
					// Copying to a mutable ARGB_8888 bitmap and recycling the decoded one gives
					// mutability where inMutable is unavailable.
					res[i]=tbmp.copy(Bitmap.Config.ARGB_8888, true);
					tbmp.recycle();
					tbmp=null;
				}else res[i]=tbmp;
				
			}
		}
		}
		return res;	
		}
	private Bitmap[] getImagesFromFile(int [] files,boolean mutable){
		int [] mass_skip,mass_skip_ndx;
		int len=files.length;
		int max_size=0;
		mass_skip=new int[len];
		mass_skip_ndx=new int[len];
		for (int i =0;i<len;i++){
			if (files[i]>-1){
				mass_skip[i]=offsets[files[i]];
				mass_skip_ndx[i]=i;
				if (max_size<sizes[files[i]])max_size=sizes[files[i]];
			}
			else {mass_skip_ndx[i]=-1;mass_skip[i]=-1;}
		}
		// One buffer sized to the largest requested image is reused for every read.
		byte[] buffer= new byte[max_size+1];
		// Sorting by offset lets a single forward-only stream serve all images; missing entries
		// (-1) sort to the front and are skipped, and each result index moves with its offset.
		try{//упорядочиваем масив по смещениям файлов
			for (int i=0;i<len;i++){
				boolean ok=true;
				for (int j=0;j<len-1;j++){
					if (mass_skip[j]>mass_skip[j+1]){
						int t;
						t=mass_skip[j];
						mass_skip[j]=mass_skip[j+1];
						mass_skip[j+1]=t;
						t=mass_skip_ndx[j];
						mass_skip_ndx[j]=mass_skip_ndx[j+1];
						mass_skip_ndx[j+1]=t;
						ok=false;
					}
				}
				if (ok)break;
				
			}
			Bitmap [] res = new Bitmap[len];
			BitmapFactory.Options opts=null;
			if (android.os.Build.VERSION.SDK_INT >10 && mutable ) {
				opts = new BitmapFactory.Options();
				opts.inMutable = mutable;
			}
			int cur_offset=0,col_skip;
			int te=0;
			DataInputStream stream =new DataInputStream(assets.open( filename));
			for (int i=0;i<len ;i++){
				int tnl;//индекс в результирующем массиве
				tnl=mass_skip_ndx[i];
				if (tnl>=0){ //уже загруженные повторно не грузим
					col_skip=mass_skip[i];
					// After sorting, equal offsets sit next to each other, so a repeated image
					// takes the bitmap just decoded.
					if (i >0 && mass_skip[i]==mass_skip[i-1])
						res[tnl]=res[mass_skip_ndx[i-1]];
					else {
					// The first real entry skips its absolute offset from the asset start; later
					// ones skip only the gap after the previous read, e.g. offset 100 size 20 then
					// offset 150 skips 100, reads 20, then skips 150-120=30.
					if (i >0 && mass_skip[i-1]>-1)
							col_skip -=cur_offset+te;
					stream.skipBytes(col_skip);
					cur_offset=mass_skip[i];
					te=sizes[files[tnl]];
					stream.readFully(buffer, 0,te);
					Bitmap tbmp;
					if (opts!=null){
							tbmp=BitmapFactory.decodeByteArray(buffer, 0, te,opts);
					}else{
						tbmp=BitmapFactory.decodeByteArray(buffer, 0, te);
					}
					if (android.os.Build.VERSION.SDK_INT <11 && mutable){
						res[tnl]=tbmp.copy(Bitmap.Config.ARGB_8888, true);
						tbmp.recycle();
						tbmp=null;
					}
					else res[tnl]=tbmp;
			}}
			}
			stream.close();
			return  res;
			
		}catch(IOException e){e.printStackTrace();}
	// Any read failure yields null instead of a partial array.
	return null;
	}
	public static int bytesToInt(byte[] bytes, int offset) {
		// Big-endian decode; the masks stop negative bytes from sign-extending, e.g. bytes 00 00
		// 01 FF give 511.
		return    ((bytes[offset] << 24)&0xFF000000)+((bytes[offset+1] << 16)&0x00FF0000)+((bytes[offset+2] << 8)&0x0000FF00)+
			 (bytes[offset+3] & 0xFF);
	}
}
