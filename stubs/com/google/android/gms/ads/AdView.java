// Stand-in for Google Mobile Ads' AdView (the real library is not served from Maven Central):
// a banner that shows a centred "Test ad" label on loadAd, with no network access.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        // Ignored: only test ads are shown.
    }

    public void setAdSize(AdSize adSize) {
        // Reserve the banner's size in dp.
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(adSize.getWidth() * density));
        setMinimumHeight(Math.round(adSize.getHeight() * density));
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        // A second loadAd adds no second label but calls onAdLoaded again before returning, so the
        // listener must be set first.
        if (getChildCount() == 0) {
            TextView label = new TextView(getContext());
            label.setText("Test ad");
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
        }
        if (adListener != null) adListener.onAdLoaded();
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
