package com.cytevia.cytevia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's screen under Robolectric: the SurfaceView's holder hands out a Canvas over a Bitmap
 * the size of the screen and keeps the last posted frame.
 */
@Implements(SurfaceView.class)
public class ShadowScreen extends ShadowSurfaceView {
    final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    static class Holder implements SurfaceHolder {
        final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private Bitmap back, front;
        private int frames;

        /** Makes the surface and tells the app, as the device does when the window shows. */
        void create(int width, int height) {
            synchronized (this) {
                back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                front = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            for (Callback c : callbacks) {
                c.surfaceCreated(this);
                c.surfaceChanged(this, android.graphics.PixelFormat.RGBA_8888, width, height);
            }
        }

        synchronized int frames() {
            return frames;
        }

        /** A copy of the last posted frame. */
        synchronized Bitmap frame() {
            return front.copy(Bitmap.Config.ARGB_8888, true);
        }

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return lockCanvas(null); }

        @Override
        public synchronized Canvas lockCanvas(Rect dirty) {
            return back == null ? null : new Canvas(back);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            new Canvas(front).drawBitmap(back, 0, 0, null);
            frames++;
        }

        @Override
        public synchronized Rect getSurfaceFrame() {
            return back == null ? new Rect() : new Rect(0, 0, back.getWidth(), back.getHeight());
        }

        @Override public Surface getSurface() { return null; }
    }
}
