// Stand-in for Google Mobile Ads' AdListener (the real library is not served from Maven Central):
// callbacks from AdView; override the ones needed.
package com.google.android.gms.ads;

/**
 * Lacks the real onAdOpened and onAdClosed callbacks.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
