// Stand-in for the ad service's full-screen ad (not the real SDK): loadAd marks it loaded and
// show() counts the showing and uses it up, as a real one is shown once per load.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private boolean loaded;
    private int shown;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        loaded = adUnitId != null;
    }

    public void show() {
        if (loaded) {
            shown++;
            loaded = false;
        }
    }

    public int getShownCount() {
        return shown;
    }
}
