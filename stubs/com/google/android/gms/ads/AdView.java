// Stand-in for the ad service's banner view (not the real SDK): once loaded, a plain view of the
// banner's size with a caption; it loads nothing from the network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {
    private final Paint paint = new Paint();
    private String adUnitId;
    private AdSize adSize;
    private boolean loaded, paused, destroyed;

    public AdView(Context context) {
        super(context);
        paint.setTextSize(20 * context.getResources().getDisplayMetrics().density);
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public void loadAd(AdRequest request) {
        loaded = adUnitId != null && adSize != null && !destroyed;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = destroyed;
    }

    public void destroy() {
        destroyed = true;
        paused = true;
        loaded = false;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (adSize.getWidth() * d), (int) (adSize.getHeight() * d));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!loaded) return;
        canvas.drawColor(Color.rgb(90, 90, 140));
        paint.setColor(Color.WHITE);
        canvas.drawText("AD", getWidth() / 2f - paint.getTextSize() / 2, getHeight() / 2f + paint.getTextSize() / 3, paint);
    }
}
