/*
 * Stand-in for Google Play billing (IabHelper API), which is not served here. It answers unpaid:
 * setup succeeds, the inventory query succeeds and holds no purchase, and a purchase flow fails
 * with "billing unavailable", so nobody is charged and Pro stays locked. Only tests may switch it
 * to paid, through setPaidForTests. Holds only the members the app calls; every listener is called
 * at once, on the calling thread.
 */
package com.renneza.ilockersecurenotes.inapppurchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static volatile boolean paidForTests = false;

    /**
     * For tests only; nothing in src/main calls it. true: every inventory holds a purchase of each
     * product id asked for, purchase flows and consumption succeed. false (the default): unpaid.
     * The value is static, so a test that sets it must set it back to false.
     */
    public static void setPaidForTests(boolean paid) {
        paidForTests = paid;
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory(paidForTests));
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        if (purchase != null && paidForTests) {
            listener.onConsumeFinished(purchase,
                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume."));
        } else {
            listener.onConsumeFinished(purchase,
                    new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
        }
    }

    /**
     * Starts no activity: the answer comes straight to the listener, so requestCode is never
     * seen again by handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        if (paidForTests) {
            listener.onIabPurchaseFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing unavailable: Google Play billing is not available here."), null);
        }
    }

    /** No purchase flow ever waits for an activity result, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Nothing is bound, so there is nothing to release. */
    public void dispose() {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
