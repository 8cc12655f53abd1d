// Stand-in for Google Mobile Ads' InterstitialAd (the real library is not served from Maven
// Central): loadAd marks a test ad as loaded; show() only logs, no full-screen ad is displayed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Unlike the real class, this has no isLoaded or setAdListener.
 */
public final class InterstitialAd {

    private static final String TAG = "InterstitialAd";
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // Ignored: only test ads are shown.
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public void show() {
        if (loaded) Log.i(TAG, "Test interstitial ad shown (stand-in, nothing displayed)");
    }
}
