// Stand-in for Facebook Audience Network's AdListener (the real library is not served from Maven
// Central): callbacks from NativeAd.
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
