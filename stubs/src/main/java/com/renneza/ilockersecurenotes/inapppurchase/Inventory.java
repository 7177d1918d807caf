/*
 * Stand-in for Google Play billing (IabHelper API), which is not served here. It answers unpaid:
 * an inventory holds no purchase unless tests have set the stand-in to paid (see IabHelper).
 */
package com.renneza.ilockersecurenotes.inapppurchase;

/**
 * What the billing account owns, as read by one inventory query.
 */
public class Inventory {

    private final boolean paid;

    Inventory(boolean paid) {
        this.paid = paid;
    }

    /** Unpaid: false for every product id. Paid (tests only): true for every product id. */
    public boolean hasPurchase(String sku) {
        return paid;
    }

    /** The purchase of this product id, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return paid ? new Purchase(sku) : null;
    }
}
