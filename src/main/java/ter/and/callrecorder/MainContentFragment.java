/*
 * Main activity that hosts a navigation drawer, a banner ad, an interstitial ad and one content
 * area. The content area is either a ViewPager or a FrameLayout holding single fragments.
 * SlidingMenuFragment, placed in the drawer, calls the public navigation methods; each one shows
 * the interstitial, swaps the pager adapter or the framed fragment, picks the visible container
 * through setVisibilityPager and closes the drawer. onCreate must run first, because those methods
 * use the views, the action bar and the interstitial it sets up. Back presses go through an exit
 * dialog activity, and its result decides in onActivityResult whether the activity finishes.
 */
package ter.and.callrecorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

import ter.and.callrecorder.adapters.ViewPagerAdapter;
import ter.and.callrecorder.fragments.HomeFragment;
import ter.and.callrecorder.nativeads.ExitDialogActivity;
import ter.and.callrecorder.nativeads.FacebookNativeExitAd;
import ter.and.callrecorder.payments.IabHelper;
import ter.and.callrecorder.tabadapter.CallLogTabAdapter;
import ter.and.callrecorder.tabadapter.PreferenceTabAdapter;
import ter.and.callrecorder.utils.CallLogTabListener;
import ter.and.callrecorder.utils.PaymentManager;
import ter.and.callrecorder.utils.PreferenceTabListener;
import ter.and.callrecorder.view.SlidingTabLayout;

public class MainContentFragment extends AppCompatActivity {
    private static final String TAG = "MainContentFragment";
    /**
     * Fragment last shown in the frame; switchContent compares its class with the requested one,
     * and it starts as a HomeFragment that is never added to a transaction.
     */
    private Fragment mContent;
    /**
     * Drawer menu fragment, created and committed only on a fresh start.
     */
    protected Fragment mFrag;
    private LinearLayout mDrawerPanel;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private FrameLayout frame;
    private ViewPager pager;
    /**
     * Request code for the exit dialog; onActivityResult finishes the activity only when this
     * request comes back with RESULT_OK.
     */
    private static final int EXIT_DIALOG_CODE = 999;

    private SlidingTabLayout slidingTabLayout;
    private CallLogTabListener callLogTabListener;
    private PreferenceTabListener preferenceTabListener;


    private AdView adView;

    private ActionBar actionBar;


    // Marks your Device as Test Device - use "adb logcat | grep Ads" to find it
    private static final String TEST_DEVICE_ID = "INSERT_YOUR_TEST_DEVICE_ID_HERE";
    AdRequest adRequest_banner;

    InterstitialAd interstitial;

    /**
     * Used by the permission request in onCreate; Nammu calls it once results are forwarded from
     * onRequestPermissionsResult, and it only reports the outcome with a toast.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void permissionGranted() {
            Toast.makeText(MainContentFragment.this, "Access granted", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void permissionRefused() {
            Toast.makeText(MainContentFragment.this, "Access refused", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContent = new HomeFragment();
        setContentView(R.layout.home_content);

        // Nammu must be initialised with this activity before checkPermission and askForPermission
        // are called below.
        Nammu.init(this);
        // Runtime permission requests exist only from Android 6.0 (API 23); on older versions
        // these permissions are granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] plist = {Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.PROCESS_OUTGOING_CALLS,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};

            // One missing permission is enough to ask for the whole list again.
            for (String permission : plist) {
                if (!Nammu.checkPermission(permission)) {
                    Nammu.askForPermission(this, plist, permissionCallback);
                    break;
                }
            }
        }

        adView = (AdView) findViewById(R.id.adView);
        // The emulator and the listed device receive test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice(TEST_DEVICE_ID)
                .build();
        adView.loadAd(adRequest);

        // Within this class the interstitial is loaded only here, yet every navigation method
        // calls show on it.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.adUnitId_intersitial));

        AdRequest interstitialAdRequest = new AdRequest.Builder()
                .addTestDevice("42662E431C33B54D0988D3B87BBDE5CA")
                .build();

        interstitial.loadAd(interstitialAdRequest);

        FacebookNativeExitAd.getInstance().loadAd(this);

        adView = (AdView) findViewById(R.id.adView);
        frame = (FrameLayout) findViewById(R.id.home_content_fragment);
        pager = (ViewPager) findViewById(R.id.pager);
        // Starts with the home adapter; because it is a ViewPagerAdapter, setVisibilityPager keeps
        // the tab strip hidden for it.
        pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        pager.setVisibility(View.VISIBLE);

        SharedPreferences prefs = getSharedPreferences("voice_recorder_preference", MODE_PRIVATE);
        // A missing preference counts as true, so a fresh install shows the banner until
        // PREF_WITHOUT_ADS is stored as false.
        boolean adsStatus = prefs.getBoolean("PREF_WITHOUT_ADS", true);
        setVisibilityAds(adsStatus);

        // On recreation the fragment manager restores the drawer fragment by itself, so it is
        // added only on a fresh start to avoid a second copy; mFrag stays null in that case.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            mFrag = new SlidingMenuFragment();
            fragmentTransaction.replace(R.id.navigation_fragment, mFrag);
            fragmentTransaction.commit();
        }
        setUpNavigationDrawer();

    }

    @Override
    protected void onResume() {
        super.onResume();
        PaymentManager.getInstance().checkPayments(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PaymentManager.getInstance().clearAll();
    }

    private void setUpNavigationDrawer() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        // The toolbar has to become the support action bar before getSupportActionBar can return
        // it.
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        // Any exception from the action bar styling is caught and ignored, so the drawer setup
        // below still runs.
        try {
            assert actionBar != null;
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setSubtitle(getString(R.string.subtitle));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#111111")));
        } catch (Exception e) {

        }
        mDrawerPanel = (LinearLayout) findViewById(R.id.navDrawerPanel);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle binds the toolbar's home button to the drawer and receives its open and close
        // events.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.setDrawerListener(toggle);

        // Makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();

    }

    /**
     * Updates only the tracked fragment, without a transaction, which changes what switchContent
     * treats as already shown.
     */
    public void setCurrentContent(Fragment fragment) {
        this.mContent = fragment;
    }

    /**
     * true shows the pager and hides the frame, false does the reverse; the tab strip appears only
     * when the pager has an adapter other than ViewPagerAdapter.
     */
    private void setVisibilityPager(boolean show) {


        if (show) {
            frame.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            // Compares adapter class names: after home() the adapter is a ViewPagerAdapter and the
            // tabs are hidden, while after switchToCallLog it is a CallLogTabAdapter and the tabs
            // are shown.
            if ((pager.getAdapter().getClass().getCanonicalName().compareTo(ViewPagerAdapter.class.getCanonicalName())) == 0) {
                slidingTabLayout.setVisibility(View.GONE);
            } else {
                slidingTabLayout.setVisibility(View.VISIBLE);
            }


        } else {
            frame.setVisibility(View.VISIBLE);
            pager.setVisibility(View.GONE);
            slidingTabLayout.setVisibility(View.GONE);

        }

    }

    /**
     * true shows the banner and false removes it from the layout; onCreate calls this with the
     * stored preference.
     */
    public void setVisibilityAds(boolean status) {
        if (status)
            adView.setVisibility(View.VISIBLE);
        else
            adView.setVisibility(View.GONE);
    }

    /**
     * Shows the interstitial, moves to the frame and replaces its fragment only when the class
     * differs from mContent. For example, picking About twice keeps the first AboutFragment, and a
     * HomeFragment request is skipped while mContent is still the initial HomeFragment. The drawer
     * closes either way.
     */
    public void switchContent(Fragment fragment) {
        interstitial.show();
        setVisibilityPager(false);
        if (!this.mContent.getClass().equals(fragment.getClass())) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            mContent = fragment;
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.home_content_fragment, fragment)
                    .commit();
        }
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    public void switchToPreference() {
        interstitial.show();
        // A new adapter is built on every call, so the tabs start again from their first page.
        PreferenceTabAdapter adapterViewPager =
                new PreferenceTabAdapter(getSupportFragmentManager(), this);
        pager.setAdapter(adapterViewPager);
        // The adapter must be set first, because setVisibilityPager decides tab visibility from
        // the adapter's class.
        setVisibilityPager(true);
        slidingTabLayout.setTextColor(getResources().getColor(R.color.tab_text_color));
        slidingTabLayout.setTextColorSelected(getResources().getColor(R.color.tab_text_color_selected));
        slidingTabLayout.setDistributeEvenly();
        // The tab strip is bound after the adapter is set, so its tabs are built from the
        // preference pages; the first tab is then selected.
        slidingTabLayout.setViewPager(pager);
        slidingTabLayout.setTabSelected(0);
        // Every tab uses the same indicator colour, whatever its position.
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tab_indicator);
            }
        });
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Follows the same sequence as switchToPreference, but with the call log tabs.
     */
    public void switchToCallLog() {
        interstitial.show();
        CallLogTabAdapter adapterViewPager =
                new CallLogTabAdapter(getSupportFragmentManager(), this);
        pager.setAdapter(adapterViewPager);

        setVisibilityPager(true);
        slidingTabLayout.setTextColor(getResources().getColor(R.color.tab_text_color));
        slidingTabLayout.setTextColorSelected(getResources().getColor(R.color.tab_text_color_selected));
        slidingTabLayout.setDistributeEvenly();
        slidingTabLayout.setViewPager(pager);
        slidingTabLayout.setTabSelected(0);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tab_indicator);
            }
        });
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    public void shareApp() {
        interstitial.show();
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "Great and useful pocket tool https://play.google.com/store/apps/details?id=ter.and.callrecorder");
        // If no app can handle the share chooser, the error is logged and the drawer still closes.
        try {
            startActivity(Intent.createChooser(intent, "Share via"));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    public void rateApp() {
        interstitial.show();
        // Opens this app's store page through the market scheme built from the package name; if no
        // app handles that scheme, the exception is logged and the drawer still closes.
        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + getPackageName()));
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    public void aboutDevelopers() {
        interstitial.show();
        // Title, message and icon come from resources, and no buttons are set on the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.about_title);
        builder.setMessage(R.string.about_message);
        builder.setIcon(R.drawable.ic_launcher);
        builder.show();
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    public void home() {
        interstitial.show();
        // A fresh ViewPagerAdapter replaces whatever tabs were showing, and setVisibilityPager
        // then hides the tab strip for it.
        pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        setVisibilityPager(true);
        mDrawerLayout.closeDrawer(Gravity.START);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // After finish() the request code is still not 10091, so this result also reaches
            // super.onActivityResult in the else branch.
            if (requestCode == EXIT_DIALOG_CODE) {
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                finish();
            }
            // in-app billing purchase request
            if (requestCode == 10091) {

                // The billing helper gets the result first; super receives it when there is no
                // helper or when the helper reports it as unhandled.
                IabHelper iAbHelper = PaymentManager.getPaymentHelper(getApplicationContext());
                if (iAbHelper != null) {
                    if (!iAbHelper.handleActivityResult(requestCode, resultCode, data)) {
                        super.onActivityResult(requestCode, resultCode, data);
                    } else {
                        Log.i(TAG, "onActivityResult handled by IABUtil.");
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }

            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            // Any exception while handling a result is logged here instead of being thrown
            // further.
            Log.e(TAG, "Excpetion in onActivityResult", e);
        }
    }


    @Override
    public void onBackPressed() {
        // Back never closes the activity directly; it opens the exit dialog and waits for its
        // result under EXIT_DIALOG_CODE.
        Intent intent = new Intent(this, ExitDialogActivity.class);
        startActivityForResult(intent, EXIT_DIALOG_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the results to Nammu so that it can call permissionCallback.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
