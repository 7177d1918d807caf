/*
 * Stand-in for Google Play billing (IabHelper API), which is not served here. It answers unpaid:
 * an inventory holds no purchase (see IabHelper).
 */
package com.renneza.ilockersecurenotes.inapppurchase;

/**
 * What the billing account owns, as read by one inventory query: nothing.
 */
public class Inventory {

    Inventory() {
    }

    public boolean hasPurchase(String sku) {
        return false;
    }

    /** The purchase of this product id, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
