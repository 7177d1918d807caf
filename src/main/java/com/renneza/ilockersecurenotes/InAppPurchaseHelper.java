/*
 * Turns the callback-based IabHelper billing calls into RxJava Flowables that each emit one result
 * and complete, or signal an error carrying the billing message. Each call starts its IabHelper
 * request only when subscribed, and queryInventory feeds consumePurchase when only a sku is given.
 * The hosting activity's results reach IabHelper through handleActivityResult. dispose releases
 * the helper and nulls it. proPurchaseStatus is a plain flag that callers set and read, starting
 * as UNKNOWN.
 */
package com.renneza.ilockersecurenotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renneza.ilockersecurenotes.inapppurchase.IabHelper;
import com.renneza.ilockersecurenotes.inapppurchase.IabResult;
import com.renneza.ilockersecurenotes.inapppurchase.Inventory;
import com.renneza.ilockersecurenotes.inapppurchase.Purchase;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import timber.log.Timber;

public class InAppPurchaseHelper {

    public static final String SKU_PRO = "com.renneza.ilockersecurenotes.app.free2pro";

    private static final String TAG = InAppPurchaseHelper.class.getSimpleName();

    /**
     * Null after dispose; only startSetup checks for this before use.
     */
    private IabHelper iabHelper;
    private PurchaseStatus proPurchaseStatus = PurchaseStatus.UNKNOWN;

    public InAppPurchaseHelper(Context context) {
        iabHelper = new IabHelper(context, Constants.BASE_64_LICENSE_KEY);
    }

    public Flowable<IabResult> startSetup() {
        // IabHelper reports setup through a single callback, so exactly one result is emitted and
        // then the stream completes.
        return Flowable.create(emitter -> {
            try {
                checkNotDisposed();
                iabHelper.startSetup(iabResult -> {
                    emitter.onNext(iabResult);
                    emitter.onComplete();
                });
            } catch (IllegalStateException e) {
                emitter.onError(e);
            }
        }, BackpressureStrategy.LATEST);
    }

    public Flowable<Inventory> queryInventory() {
        // A failed query emits nothing and ends with an error carrying the result message.
        return Flowable.create(emitter -> iabHelper.queryInventoryAsync((queryResult, inventory) -> {
            if (queryResult.isSuccess()) {
                emitter.onNext(inventory);
                emitter.onComplete();
            } else {
                emitter.onError(new Exception(queryResult.getMessage()));
            }
        }), BackpressureStrategy.LATEST);
    }

    public Flowable<Purchase> consumePurchase(String sku) {
        // Looks up the current inventory first, then consumes the purchase it holds for sku;
        // concatMap keeps the two steps in that order.
        return queryInventory().concatMap(inventory -> consumePurchase(inventory, sku));
    }

    /**
     * The cast fixes which IabHelper listener type the lambda implements, so the single-purchase
     * consume form is chosen.
     */
    public Flowable<Purchase> consumePurchase(Inventory inventory, String sku) {
        return Flowable.create(emitter -> iabHelper.consumeAsync(inventory.getPurchase(sku),
                (IabHelper.OnConsumeFinishedListener) (purchase, consumeResult) -> {
                    if (consumeResult.isSuccess()) {
                        emitter.onNext(purchase);
                        emitter.onComplete();
                    } else {
                        emitter.onError(new Exception(consumeResult.getMessage()));
                    }
                }), BackpressureStrategy.LATEST);
    }

    public Flowable<Purchase> purchaseItem(Activity activity, String sku, int requestCode) {
        // A failure is signalled as an error and logged; a success emits the purchase, completes,
        // then logs.
        return Flowable.create(emitter -> iabHelper.launchPurchaseFlow(activity, sku, requestCode, (purchaseResult, purchase) -> {
            if (purchaseResult.isFailure()) {
                emitter.onError(new Exception(purchaseResult.getMessage()));
                Timber.tag(TAG).i("purchaseItem: " + purchaseResult.getMessage());
            } else {
                emitter.onNext(purchase);
                emitter.onComplete();
                Timber.tag(TAG).i("purchaseItem: succeed!");
            }
        }), BackpressureStrategy.LATEST);
    }

    /**
     * Returns IabHelper's answer to whether this activity result belonged to its purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        return iabHelper.handleActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A second call does nothing, since the field is already null.
     */
    public void dispose() {
        if (iabHelper!= null) iabHelper.dispose();
        iabHelper = null;
    }

    public PurchaseStatus getProPurchaseStatus() {
        return proPurchaseStatus;
    }

    public void setProPurchaseStatus(PurchaseStatus proPurchaseStatus) {
        this.proPurchaseStatus = proPurchaseStatus;
    }

    /**
     * Called only by startSetup; it throws rather than returning a flag so the caller's catch
     * block can route it to onError.
     */
    private void checkNotDisposed() throws IllegalStateException {
        if (iabHelper == null) {
            throw new IllegalStateException(
                    "IabHelper was disposed of or not initialized, so it cannot be used.");
        }
    }

    public enum PurchaseStatus {
        UNKNOWN,
        PURCHASED,
        NOT_PURCHASE,
    }

}
