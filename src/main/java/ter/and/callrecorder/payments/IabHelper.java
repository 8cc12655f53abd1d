/*
 * Wraps static InAppBillingService calls. isOwned asks for the owned in-app items and looks for
 * one SKU. launchPurchaseFlow fetches a buy PendingIntent, starts it for result and remembers its
 * request code and listener; handleActivityResult later matches that code, clears the listener and
 * calls it with the productId read from the purchase JSON. The listener field is the only
 * pending-purchase state: isPurchasePending reads it and dispose drops it, so only one purchase is
 * followed at a time.
 */
package ter.and.callrecorder.payments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Talks to the store's billing service for PaymentManager: which items the user owns, and one
 * purchase at a time, whose answer arrives through handleActivityResult.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";
    public static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(boolean success, String sku);
    }

    private Context context;
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        // The application context is kept because PaymentManager holds this helper in a static
        // field.
        this.context = context.getApplicationContext();
    }

    public boolean isOwned(String sku) {
        Bundle answer = InAppBillingService.getPurchases(context, ITEM_TYPE_INAPP);
        if (answer.getInt(InAppBillingService.RESPONSE_CODE) != InAppBillingService.BILLING_RESPONSE_RESULT_OK)
            return false;
        ArrayList<String> items = answer.getStringArrayList(InAppBillingService.INAPP_PURCHASE_ITEM_LIST);
        return items != null && items.contains(sku);
    }

    /**
     * Starts the store's purchase screen for result with requestCode. The listener hears of the
     * outcome once handleActivityResult gets that request code.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        Bundle answer = InAppBillingService.getBuyIntent(activity, sku, ITEM_TYPE_INAPP);
        PendingIntent buyIntent = answer.getParcelable(InAppBillingService.BUY_INTENT);
        // On failure the listener hears at once and no request code or listener is stored, so
        // isPurchasePending stays false.
        if (answer.getInt(InAppBillingService.RESPONSE_CODE) != InAppBillingService.BILLING_RESPONSE_RESULT_OK || buyIntent == null) {
            listener.onIabPurchaseFinished(false, sku);
            return;
        }
        // Stored before the store screen starts so the result, which arrives later through the
        // activity, can be matched to this purchase.
        this.requestCode = requestCode;
        purchaseListener = listener;
        try {
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "launchPurchaseFlow", e);
            // Cleared before the callback so a later result with this request code is not taken
            // for the failed launch.
            purchaseListener = null;
            listener.onIabPurchaseFinished(false, sku);
        }
    }

    public boolean isPurchasePending() {
        return purchaseListener != null;
    }

    /**
     * Returns false for a request code other than the purchase's. Otherwise reads the store's
     * answer, its response code and the purchased item, and reports it to the purchase listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null)
            return false;
        // The field is emptied before the callback, so the listener runs once and a purchase
        // started from inside it is not wiped out.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        String sku = null;
        // sku stays null on cancel, missing data, a non-OK response code (a missing extra reads as
        // -1) or unparsable purchase data, and each of these reports failure.
        if (resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra(InAppBillingService.RESPONSE_CODE, -1) == InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
            try {
                sku = new JSONObject(data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA)).getString("productId");
            } catch (Exception e) {
                Log.e(TAG, "handleActivityResult: unreadable purchase data", e);
            }
        }
        listener.onIabPurchaseFinished(sku != null, sku);
        return true;
    }

    /**
     * Only forgets the pending listener; a result that arrives afterwards makes
     * handleActivityResult return false.
     */
    public void dispose() {
        purchaseListener = null;
    }
}
