// Stand-in for the Play Store's in-app billing service, which cannot be had here. It answers
// unpaid: the user owns nothing and no purchase comes back. Only a test's own call to setOwned
// marks an item as owned; nothing in the app calls it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class InAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    /** The store's purchase screen, which this stand-in does not have. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final ArrayList<String> owned = new ArrayList<>();

    private InAppBillingService() {
    }

    /** For tests only: marks an item as owned by the user, or not. */
    public static void setOwned(String sku, boolean isOwned) {
        owned.remove(sku);
        if (isOwned)
            owned.add(sku);
    }

    /** The items of the given type that the user owns. */
    public static Bundle getPurchases(Context context, String type) {
        // The type argument is ignored, and the answer holds only the item list, without the
        // purchase data and signature lists that Play's billing service also returns.
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        answer.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<>(owned));
        return answer;
    }

    /** An intent for the store's purchase screen, which answers the caller's activity. */
    public static Bundle getBuyIntent(Context context, String sku, String type) {
        Intent purchase = new Intent(ACTION_PURCHASE).putExtra("sku", sku).putExtra("type", type);
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        answer.putParcelable(BUY_INTENT, PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }
}
