// Stand-in for the ad service's request (not the real SDK): it carries nothing, so every ad
// loaded with it stays empty.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
