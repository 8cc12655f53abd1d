/*
 * Drives the main screen activity through Robolectric and checks what the user sees and what gets
 * stored. Each test calls start() to build and resume a fresh activity. It then uses click(),
 * which flushes the main looper afterwards, so posted fragment transactions and broadcasts have
 * run before the asserts. Shared preferences and granted permissions outlive one activity, which
 * lets a test restart to check persistence. Purchase and exit flows are checked by faking activity
 * results and feeding them back in the order the platform uses.
 */
package ter.and.callrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import ter.and.callrecorder.adapters.ViewPagerAdapter;
import ter.and.callrecorder.fragments.*;
import ter.and.callrecorder.nativeads.ExitDialogActivity;
import ter.and.callrecorder.nativeads.FacebookNativeExitAd;
import ter.and.callrecorder.utils.PaymentManager;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Drawer rows for the three paid features. Index i pairs with the buy button at the same index
     * in BUYS, and index 2 is the without-ads feature that the premium purchase tests use.
     */
    private static final int[] ROWS = {R.id.relativeLayoutShakeToRecord,
            R.id.relativeLayoutDefaulteRecording, R.id.relativeLayoutWithoutAds};
    private static final int[] BUYS = {R.id.imageViewShakeToRecordBuy,
            R.id.imageViewDefaultContactRecordingBuy, R.id.imageViewWithoutAdsBuy};
    /**
     * Kept so a test can pause and resume the same activity; replaced on every start().
     */
    private ActivityController<MainContentFragment> ctl;
    private MainContentFragment act;

    /**
     * Runs after each test to clear static state that would otherwise leak into the next test:
     * premium ownership, the cached PaymentManager helper, the LocalBroadcastManager singleton
     * with its registered receivers, and the exit ad.
     */
    @After
    public void reset() {
        InAppBillingService.setOwned("premium", false);
        ReflectionHelpers.setStaticField(PaymentManager.class, "helper", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        FacebookNativeExitAd.getInstance().resetAd();
    }

    private void start() {
        // setup() creates, starts, resumes and shows the activity; the idle() after it is needed
        // because work posted during those callbacks has not run yet.
        ctl = Robolectric.buildActivity(MainContentFragment.class).setup();
        idle();
        act = ctl.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        act.findViewById(id).performClick();
        idle();
    }

    private int vis(int id) {
        return act.findViewById(id).getVisibility();
    }

    private SharedPreferences prefs() {
        return act.getSharedPreferences("voice_recorder_preference", 0);
    }

    private Fragment content() {
        return act.getSupportFragmentManager().findFragmentById(R.id.home_content_fragment);
    }

    /**
     * Returns the pager page now on screen. This is the fragment whose view sits directly in the
     * pager and that is flagged user-visible, because neighbouring pages kept by the pager also
     * have views there. Returns null if none matches.
     */
    private Fragment page() {
        for (Fragment f : act.getSupportFragmentManager().getFragments())
            if (f.getView() != null && f.getView().getParent() == act.findViewById(R.id.pager)
                    && f.getUserVisibleHint()) return f;
        return null;
    }

    /**
     * The tab strip's first child holds one TextView per tab; getChildAt gives null past the last
     * tab, which the tests use to check the tab count.
     */
    private TextView tab(int i) {
        ViewGroup tabs = act.findViewById(R.id.sliding_tabs);
        return (TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(i);
    }

    /**
     * Answers the last permission request with the same result for every permission (0 grants, -1
     * refuses, per PackageManager) and returns the toast the activity shows in reply. Fails if
     * READ_EXTERNAL_STORAGE was not among those asked for.
     */
    private String answerPermissions(int result) {
        ShadowActivity.PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
        assertTrue(Arrays.asList(req.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        int[] grants = new int[req.requestedPermissions.length];
        Arrays.fill(grants, result);
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, grants);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startShowsToolbarMenuTutorialBannerAndAsksPermissions() {
        start();
        Toolbar bar = act.findViewById(R.id.toolbar);
        assertEquals("Call Recorder", bar.getTitle().toString());
        assertEquals("Records your calls", bar.getSubtitle().toString());
        assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.navigation_fragment) instanceof SlidingMenuFragment);
        ViewPager pager = act.findViewById(R.id.pager);
        assertTrue(pager.getAdapter() instanceof ViewPagerAdapter);
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(page() instanceof TutorialFragment1);
        assertEquals(View.VISIBLE, vis(R.id.adView));
        assertEquals("Access granted", answerPermissions(0));
    }

    @Test
    public void permissionRefusedOrAlreadyGranted() {
        start();
        assertEquals("Access refused", answerPermissions(-1));
        // Granting only READ_EXTERNAL_STORAGE and restarting must still produce a request, and
        // that request lists six permissions; once all of them are granted, a fresh start must not
        // ask at all.
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start();
        String[] all = shadowOf(act).getLastRequestedPermission().requestedPermissions;
        assertEquals("one missing asks again", 6, all.length);
        shadowOf(act.getApplication()).grantPermissions(all);
        start();
        assertNull(shadowOf(act).getLastRequestedPermission());
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        start();
        // Each drawer row must swap the content container to its fragment type and hide the pager;
        // rows and types are matched by index.
        int[] rows = {R.id.relativeLayoutAbout, ROWS[0], ROWS[1], ROWS[2]};
        Class<?>[] types = {AboutFragment.class, ShakeToRecordFragment.class,
                DefaultContactRecordingFragment.class, WithoutAdsFragment.class};
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            assertEquals(types[i], content().getClass());
            assertEquals(View.GONE, vis(R.id.pager));
            assertEquals(View.VISIBLE, vis(R.id.home_content_fragment));
        }
        // Home reverses that: the pager is shown, the content container hidden, and the pager
        // adapter is back.
        click(R.id.relativeLayoutHome);
        assertEquals(View.VISIBLE, vis(R.id.pager));
        assertEquals(View.GONE, vis(R.id.home_content_fragment));
        assertTrue(((ViewPager) act.findViewById(R.id.pager)).getAdapter() instanceof ViewPagerAdapter);
        // Share opens a chooser wrapping a SEND intent; rate opens the store page for this
        // package.
        click(R.id.relativeLayoutShareApp);
        Intent share = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        click(R.id.relativeLayoutRateApp);
        Intent rate = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=ter.and.callrecorder", rate.getDataString());
        // From here Robolectric throws when no activity resolves a started intent, and none is
        // registered for the market URI, so the second rate click checks that the activity absorbs
        // the failure and stays open.
        shadowOf(act.getApplication()).checkActivities(true);
        click(R.id.relativeLayoutRateApp);
        assertFalse(act.isFinishing());
    }

    @Test
    public void shakeSettingsStoreToggleAndCount() {
        start();
        click(ROWS[0]);
        click(R.id.toggleButtonShake);
        assertTrue(prefs().getBoolean("PREF_SHAKE_TO_RECORD", false));
        SeekBar bar = act.findViewById(R.id.seekBarShakeIntensity);
        assertEquals(4, bar.getMax());
        // Progress maps to count as progress + 3, so range 0..4 gives counts 3..7; e.g. progress 4
        // stores 7 and shows "7". The sequence ends on 2, which the reopened screen must restore.
        for (int p : new int[]{4, 0, 3, 1, 2}) {
            bar.setProgress(p);
            assertEquals(p + 3, prefs().getInt("PREF_SHAKE_COUNT", 0));
            assertEquals("" + (p + 3), ((TextView) act.findViewById(R.id.textViewShakeIntensity)).getText().toString());
        }
        // Leaving through About and reopening replaces the fragment, so the restored progress and
        // toggle must be read back from what was saved.
        click(R.id.relativeLayoutAbout);
        click(ROWS[0]);
        assertEquals(2, ((SeekBar) act.findViewById(R.id.seekBarShakeIntensity)).getProgress());
        assertTrue(((ToggleButton) act.findViewById(R.id.toggleButtonShake)).isChecked());
        click(R.id.toggleButtonShake);
        assertFalse(prefs().getBoolean("PREF_SHAKE_TO_RECORD", true));
    }

    @Test
    public void withoutAdsToggleHidesAndShowsBanner() {
        start();
        click(ROWS[2]);
        // One click hides the banner and stores false under PREF_WITHOUT_ADS; the second click
        // below shows it again and stores true.
        click(R.id.toggleButtonAds);
        assertEquals(View.GONE, vis(R.id.adView));
        assertFalse(prefs().getBoolean("PREF_WITHOUT_ADS", true));
        // A fresh activity must start with the banner already hidden and the toggle unchecked.
        start();
        assertEquals(View.GONE, vis(R.id.adView));
        click(ROWS[2]);
        assertFalse(((ToggleButton) act.findViewById(R.id.toggleButtonAds)).isChecked());
        click(R.id.toggleButtonAds);
        assertEquals(View.VISIBLE, vis(R.id.adView));
        assertTrue(prefs().getBoolean("PREF_WITHOUT_ADS", false));
    }

    @Test
    public void buyButtonsStartPurchaseAndOwnedPremiumAppliesOnResume() {
        start();
        Object last = null;
        // Every buy button must launch an intent sender request with code 10091. Comparing each
        // request with the previous one proves each click made its own request, rather than the
        // check seeing a stale one.
        for (int i = 0; i < ROWS.length; i++) {
            click(ROWS[i]);
            click(BUYS[i]);
            ShadowActivity.IntentSenderRequest req = shadowOf(act).getLastIntentSenderRequest();
            assertNotSame(last, req);
            assertEquals(10091, req.requestCode);
            last = req;
        }
        // The one-element array lets the anonymous receiver record the payment_status_change extra
        // of a purchased_status local broadcast.
        final boolean[] sent = {false};
        LocalBroadcastManager.getInstance(act).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                sent[0] = i.getBooleanExtra("payment_status_change", false);
            }
        }, new IntentFilter("purchased_status"));
        // Ownership is checked on resume: while premium is not owned, a pause/resume leaves the
        // flag false and the premium buy button visible.
        ctl.pause().resume();
        assertFalse(prefs().getBoolean("PREF_IS_PREMIUM", false));
        assertEquals(View.VISIBLE, vis(BUYS[2]));
        // Once premium is owned, the next resume must set the flag, broadcast the change and hide
        // both the buy button and the banner. idle() lets the local broadcast, delivered through
        // the main looper, reach the receiver.
        InAppBillingService.setOwned("premium", true);
        ctl.pause().resume();
        idle();
        assertTrue(prefs().getBoolean("PREF_IS_PREMIUM", false));
        assertTrue(sent[0]);
        assertEquals(View.GONE, vis(BUYS[2]));
        assertEquals(View.GONE, vis(R.id.adView));
    }

    /**
     * Clicks the premium buy button, then delivers a result for code 10091 with response code 0
     * and a purchase whose productId is sku. The activity is paused around the result, as
     * onActivityResult arrives before onResume. Returns the stored premium flag after checking
     * that the buy button and banner are hidden exactly when it is set.
     */
    private boolean purchaseResult(int result, String sku) {
        click(BUYS[2]);
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\"}");
        ctl.pause();
        shadowOf(act).callOnActivityResult(10091, result, data);
        ctl.resume();
        idle();
        boolean premium = prefs().getBoolean("PREF_IS_PREMIUM", false);
        assertEquals(premium ? View.GONE : View.VISIBLE, vis(BUYS[2]));
        assertEquals(premium ? View.GONE : View.VISIBLE, vis(R.id.adView));
        return premium;
    }

    /**
     * Only a RESULT_OK purchase of "premium" makes the user premium; a cancelled result or another
     * product leaves the flag false. The flag persists, so the successful case must come last.
     */
    @Test
    public void purchaseResultSetsPremiumOnlyForPaidPremium() {
        start();
        click(ROWS[2]);
        assertFalse(purchaseResult(Activity.RESULT_CANCELED, "premium"));
        assertFalse(purchaseResult(Activity.RESULT_OK, "other"));
        assertTrue(purchaseResult(Activity.RESULT_OK, "premium"));
    }

    /**
     * Tab captions, count and selected colour must follow the drawer section and the pager in both
     * directions: clicking a tab moves the pager, and moving the pager recolours the tabs.
     */
    @Test
    public void tabsFollowPagerForRecordedFilesAndSettings() {
        start();
        int sel = act.getResources().getColor(R.color.tab_text_color_selected);
        click(R.id.relativeLayoutRecordedFile);
        assertEquals(View.VISIBLE, vis(R.id.sliding_tabs));
        assertEquals("Recorded files", tab(0).getText().toString());
        assertEquals("Favorited", tab(1).getText().toString());
        // No third child means the recorded-files section has exactly two tabs.
        assertNull(tab(2));
        tab(1).performClick();
        idle();
        ViewPager pager = act.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(sel, tab(1).getCurrentTextColor());
        assertNotEquals(sel, tab(0).getCurrentTextColor());
        pager.setCurrentItem(0);
        idle();
        assertEquals(sel, tab(0).getCurrentTextColor());
        assertNotEquals(sel, tab(1).getCurrentTextColor());
        click(R.id.relativeLayoutSettings);
        assertEquals("Preferences", tab(0).getText().toString());
        assertEquals("Filter", tab(1).getText().toString());
        click(R.id.relativeLayoutHome);
        assertEquals(View.GONE, vis(R.id.sliding_tabs));
    }

    /**
     * Presses back and checks that ExitDialogActivity is started for result with code 999, then
     * builds that activity from the same intent. started is a one-slot out-parameter, so callers
     * can feed the result back against the original intent.
     */
    private ExitDialogActivity exitDialog(ShadowActivity.IntentForResult[] started) {
        act.onBackPressed();
        started[0] = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(999, started[0].requestCode);
        assertEquals(ExitDialogActivity.class.getName(), started[0].intent.getComponent().getClassName());
        return Robolectric.buildActivity(ExitDialogActivity.class, started[0].intent).setup().get();
    }

    /**
     * Clicks a dialog button and checks that the dialog finishes with the expected result code. It
     * then hands that result to the main activity and reports whether the main activity is
     * finishing.
     */
    private boolean exitWith(int button, int expected) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        ExitDialogActivity d = exitDialog(started);
        d.findViewById(button).performClick();
        assertTrue(d.isFinishing());
        assertEquals(expected, shadowOf(d).getResultCode());
        shadowOf(act).receiveResult(started[0].intent, expected, shadowOf(d).getResultIntent());
        return act.isFinishing();
    }

    @Test
    public void backAsksAndOnlyOkFinishes() {
        start();
        assertFalse(exitWith(R.id.cancel_button, Activity.RESULT_CANCELED));
        assertTrue(exitWith(R.id.ok_button, Activity.RESULT_OK));
    }

    /**
     * On a portrait 360x640dp screen the exit dialog shows a native ad with a banner image and a
     * title. On 640x360dp landscape it drops those views and puts an AdView first in ad_holder.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void exitLayoutAndAdFollowScreenHeight() {
        start();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        ExitDialogActivity d = exitDialog(started);
        assertNotNull(d.findViewById(R.id.banner_img));
        assertEquals("Test ad", ((TextView) d.findViewById(R.id.title)).getText().toString());
        // A new dialog is built after the switch, so its layout is inflated under the landscape
        // configuration.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        d = exitDialog(started);
        assertNull(d.findViewById(R.id.banner_img));
        assertNull(d.findViewById(R.id.title));
        assertTrue(((ViewGroup) d.findViewById(R.id.ad_holder)).getChildAt(0) instanceof AdView);
    }
}
