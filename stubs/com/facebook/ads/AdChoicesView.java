// Stand-in for Facebook Audience Network's AdChoicesView (the real library is not served from
// Maven Central): a small "AdChoices" label.
package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

public class AdChoicesView extends TextView {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        // A plain label; tapping it opens nothing.
        setText("AdChoices");
        setTextSize(10);
    }
}
