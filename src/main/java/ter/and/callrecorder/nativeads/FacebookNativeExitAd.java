/*
 * Holds one process-wide Facebook native ad for the exit dialog. loadAd starts a request, and the
 * SDK callback marks it loaded. getNativeAd hands the ad out only after that, and resetAd drops it
 * so the next loadAd requests another.
 */
package ter.and.callrecorder.nativeads;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.EnumSet;

public class FacebookNativeExitAd implements AdListener {

    private static FacebookNativeExitAd instance = null;
    private NativeAd nativeAd;
    private boolean adLoaded = false;

    private FacebookNativeExitAd(){

    }

    public static FacebookNativeExitAd getInstance(){
        if(instance == null) instance = new FacebookNativeExitAd();
        return instance;
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public void loadAd(Context context){

        // A loaded ad is kept until resetAd, while an unloaded or still pending one is replaced by
        // a new request.
        if(nativeAd == null || !adLoaded) {
            nativeAd = new NativeAd(context, "YOUR_FACEBOOK_NATIVE_AD_PLACEMENT_ID");
            nativeAd.setAdListener(this);
            nativeAd.loadAd(EnumSet.of(NativeAd.MediaCacheFlag.IMAGE));
        }
    }

    public void resetAd(){
        adLoaded = false;
        nativeAd = null;
    }

    @Override
    public void onError(Ad ad, AdError adError) {

    }

    @Override
    public void onAdLoaded(Ad ad) {
        // A newer request may have replaced the ad that reports here.
        if (ad == nativeAd) adLoaded = true;

    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    public NativeAd getNativeAd() {
        return adLoaded? nativeAd : null;
    }
}
