/*
 * Shows an exit confirmation dialog with one advertisement and reports the choice to the caller
 * through the activity result. onCreate picks a tall or a landscape layout from the screen height
 * in dp. setUpAds then chooses between a preloaded native ad from FacebookNativeExitAd and an
 * AdMob banner. OK returns RESULT_OK and clears the shared native ad, so a fresh one must be
 * loaded next time; cancel or back returns RESULT_CANCELED. Pause, resume and destroy are passed
 * on to the AdMob view when one was created.
 */
package ter.and.callrecorder.nativeads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import ter.and.callrecorder.ISettingsFragment;
import ter.and.callrecorder.R;

public class ExitDialogActivity extends Activity {

    public static final String TAG = "ExitDialogActivity";
    public static final String ADMOB_BANNER_EXIT_UNIT_ID = "YOUR_ADMOB_BANNER_EXIT_UNIT_ID";
    ImageView banner;
    ISettingsFragment contentFragment = null;
    private AdView adView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting this first means leaving by the back key, without pressing either button,
        // reports cancel.
        setResult(RESULT_CANCELED);

        Point displaySize = ScreenConfiguration.getDisplaySizeDp(this);
        // This uses the height in dp. A 1080x1920 screen at density 3.0 gives 640 in portrait and
        // 360 in landscape, which selects the tall and the landscape layout respectively.
        if (displaySize.y>400)
        {
            setContentView(R.layout.exit_dialog_fixed);
            banner = (ImageView) findViewById(R.id.banner_img);
            setUpAds(this, false);
        }
        else
        {
            // Only the tall layout looks up banner_img, so banner stays null here and every later
            // use checks for that.
            setContentView(R.layout.exit_dialog_fixed_land);
            setUpAds(this, true);
        }

        LinearLayout backlayout = (LinearLayout) findViewById(R.id.back_main);

        View cancel_button = findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(mClickCancel);

        View ok_button = findViewById(R.id.ok_button);
        ok_button.setOnClickListener(mClickOk);

    }


    private void setUpAds(Activity activity, boolean isLandScape)
    {
        // Below Gingerbread no ad is shown at all. The native ad needs portrait, a completed
        // Facebook load and Honeycomb or later; every other case falls back to AdMob.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            if(!isLandScape && FacebookNativeExitAd.getInstance().isAdLoaded() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                loadNativeAd();
            }
            else
            {
                loadAdMob(isLandScape);
            }
        }
    }


    private void loadNativeAd() {

        try {
            // This returns null while no ad has finished loading, which turns the method into a
            // no-op.
            NativeAd nativeAd = FacebookNativeExitAd.getInstance().getNativeAd();
            if(nativeAd != null){

                // The static banner image acts as a placeholder and is hidden once real ad content
                // is filled in.
                if(banner != null) banner.setVisibility(View.GONE);

                String headline = nativeAd.getAdTitle();
                nativeAd.getAdCoverImage();
                NativeAd.Image iconFb = nativeAd.getAdIcon();

                String socialContext = nativeAd.getAdSocialContext();
                String callToAction = nativeAd.getAdCallToAction();
                String body = nativeAd.getAdBody();


                nativeAd.getAdStarRating();

                RelativeLayout adHolder = (RelativeLayout) findViewById(R.id.ad_holder);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With attachToRoot true, inflate returns adHolder itself, so the lookups below
                // search the whole holder.
                View nativeAdView = inflater.inflate(R.layout.native_ad_exit, adHolder, true);


                TextView txtTitle = (TextView) nativeAdView.findViewById(R.id.title);
                txtTitle.setText(headline);
                TextView subtitle = (TextView) nativeAdView.findViewById(R.id.subtitle);

                if(body != null)subtitle.setText(body);

                FrameLayout lineFrame = (FrameLayout) nativeAdView.findViewById(R.id.delimiter);
                TextView txtSocial = (TextView) nativeAdView.findViewById(R.id.social);

                // The delimiter line is only shown when there is social text to separate.
                if(socialContext != null && socialContext.length()>0) {
                    lineFrame.setVisibility(View.VISIBLE);
                    txtSocial.setText(socialContext);
                }
                else {
                    lineFrame.setVisibility(View.GONE);
                    txtSocial.setText("");
                }

                MediaView nativeAdMedia = (MediaView)nativeAdView.findViewById(R.id.native_ad_media);
                nativeAdMedia.setNativeAd(nativeAd);

                ImageView iconView = (ImageView)nativeAdView.findViewById(R.id.ad_icon);
                Glide.with(this).load(iconFb.getUrl()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(iconView);


                TextView mCTAbtn = (TextView) nativeAdView.findViewById(R.id.cta);
                mCTAbtn.setText(callToAction);

                LinearLayout li = (LinearLayout)nativeAdView.findViewById(R.id.ad_container);
                // Registering the container hands its clicks to the ad SDK.
                nativeAd.registerViewForInteraction(li);

                AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);

                FrameLayout adChoicesViewHolder = (FrameLayout)findViewById(R.id.adchoicesholder);
                adChoicesViewHolder.addView(adChoicesView);

            }
        } catch (Exception e) {
            Log.e(TAG, "loadNativeAd", e);
        }
    }

    View.OnClickListener mClickOk = new View.OnClickListener()
    {

        public void onClick(View v) {
            setResult(RESULT_OK);
            // Clearing the shared ad after confirming means the next exit dialog cannot reuse this
            // one; FacebookNativeExitAd.loadAd must run again first.
            FacebookNativeExitAd.getInstance().resetAd();
            finish();
        }
    };

    View.OnClickListener mClickCancel = new View.OnClickListener()
    {

        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    private void loadAdMob(boolean isLand)
    {
        try {
            WebViewDatabase webViewDB = WebViewDatabase.getInstance(this );
            // The banner is only created when WebViewDatabase.getInstance returns a value;
            // otherwise no ad is shown.
            if(webViewDB != null) {
                adView = new AdView(this);
                adView.setAdUnitId(ADMOB_BANNER_EXIT_UNIT_ID);
                // Portrait gets a 300x250 medium rectangle, and landscape gets the smaller 320x50
                // banner.
                if(!isLand)
                    adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                else
                    adView.setAdSize(AdSize.BANNER);

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if(banner != null) banner.setVisibility(View.GONE);
                        Log.d(TAG, "Ad Loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // On failure the banner image in the tall layout stays visible.
                        Log.d(TAG, "Ad Failed to Loaded");
                    }
                });
                RelativeLayout adHolder = (RelativeLayout) findViewById(R.id.ad_holder);
                adHolder.addView(adView);

                // The emulator and the listed device IDs receive test ads instead of live ones.
                AdRequest adRequest  = new AdRequest.Builder()
                        .setGender(AdRequest.GENDER_FEMALE)
                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .addTestDevice("50231856D624D87157ED81C23E7BAC8C")
                        .addTestDevice("95DA924DE1CED52BD39D1BAAA0DF847F")
                        .addTestDevice("20D7913F4765EB8A18D2933C28B4DE11")
                        .addTestDevice("481D063ED2A618DE7BA7CD31AC07DE34")
                        .build();
                adView.loadAd(adRequest);
            }
        } catch (Exception e) {
            Log.e(TAG, "Admob Ads init", e);
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        // adView is only non-null when the AdMob path ran, so the native ad path skips these
        // calls.
        if(adView != null)
            adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adView != null)
            adView.resume();
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

}
