// Stand-in for Facebook Audience Network's NativeAd (the real library is not served from Maven
// Central): loadAd reports a fixed test ad as loaded at once, with no network access.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.EnumSet;

public class NativeAd implements Ad {

    public enum MediaCacheFlag { NONE, ICON, IMAGE }

    /** An ad image; the test ad's images have no URL. */
    public static class Image {

        private Image() {
        }

        public String getUrl() {
            return null;
        }
    }

    private static final Image NO_IMAGE = new Image();
    private AdListener adListener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(EnumSet<MediaCacheFlag> mediaCacheFlags) {
        // The callback runs before loadAd returns, so setAdListener must come first; a listener
        // set afterwards is never told.
        if (adListener != null) adListener.onAdLoaded(this);
    }

    public String getAdTitle() {
        return "Test ad";
    }

    public String getAdBody() {
        return "This is a test ad.";
    }

    public String getAdSocialContext() {
        return "Test";
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public Image getAdIcon() {
        return NO_IMAGE;
    }

    public Image getAdCoverImage() {
        return NO_IMAGE;
    }

    /** 0 means the ad has no rating. */
    public double getAdStarRating() {
        return 0;
    }

    public void registerViewForInteraction(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) adListener.onAdClicked(NativeAd.this);
            }
        });
    }
}
