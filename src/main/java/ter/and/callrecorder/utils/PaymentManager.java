/*
 * Lazily created singleton that shares one static IabHelper. checkPayments and startPayment create
 * the helper when it is absent. An owned or newly bought premium item goes to premiumOwned, which
 * sets the flag through MainAppData and broadcasts the change. clearAll drops the helper unless a
 * purchase still awaits its result.
 */
package ter.and.callrecorder.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import ter.and.callrecorder.MainAppData;
import ter.and.callrecorder.payments.IabHelper;

/**
 * Premium purchase. Once the store says the premium item is owned or bought, PREF_IS_PREMIUM is
 * set and the local broadcast "purchased_status" tells the screens to hide buy buttons and ads.
 */
public class PaymentManager {

    public static final String SKU_PREMIUM = "premium";
    /** The request code that MainContentFragment.onActivityResult hands to the helper. */
    public static final int PURCHASE_REQUEST_CODE = 10091;

    private static PaymentManager instance = null;
    private static IabHelper helper = null;

    public static PaymentManager getInstance() {
        if (instance == null)
            instance = new PaymentManager();
        return instance;
    }

    /**
     * Returns the shared helper as it is: null before checkPayments or startPayment and after
     * clearAll, so callers must check.
     */
    public static IabHelper getPaymentHelper(Context context) {
        return helper;
    }

    public void checkPayments(Activity activity) {
        if (helper == null)
            helper = new IabHelper(activity);
        if (helper.isOwned(SKU_PREMIUM))
            premiumOwned(activity.getApplicationContext());
    }

    public void startPayment(Activity activity) {
        if (helper == null)
            helper = new IabHelper(activity);
        // The listener captures the application context, not the activity.
        final Context context = activity.getApplicationContext();
        helper.launchPurchaseFlow(activity, SKU_PREMIUM, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(boolean success, String sku) {
                // The helper reports the store's productId, so a different item bought through
                // this flow does not grant premium.
                if (success && SKU_PREMIUM.equals(sku))
                    premiumOwned(context);
            }
        });
    }

    /**
     * Releases the helper. A purchase in flight keeps it, so the store's answer still reaches it
     * in onActivityResult, which comes before the next onResume.
     */
    public void clearAll() {
        if (helper != null && !helper.isPurchasePending()) {
            helper.dispose();
            helper = null;
        }
    }

    private void premiumOwned(Context context) {
        // Runs on every checkPayments that finds the item owned, so the broadcast repeats for a
        // user who is already premium.
        MainAppData.getInstance(context).setPremium(true);
        Intent intent = new Intent("purchased_status");
        intent.putExtra("payment_status_change", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
