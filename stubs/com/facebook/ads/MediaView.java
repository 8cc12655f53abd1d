// Stand-in for Facebook Audience Network's MediaView (the real library is not served from Maven
// Central): holder for a native ad's cover image; the test ad has none, so it stays empty.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike the real view, this shows no image or video for any ad.
     */
    public void setNativeAd(NativeAd nativeAd) {
        // Nothing to show: the test ad's cover image has no URL.
    }
}
