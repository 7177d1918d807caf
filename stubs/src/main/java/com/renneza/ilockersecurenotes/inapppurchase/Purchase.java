/*
 * Stand-in for Google Play billing (IabHelper API), which is not served here. It answers unpaid:
 * see IabHelper. The app reads no member of a purchase; it only passes it on.
 */
package com.renneza.ilockersecurenotes.inapppurchase;

/**
 * A purchase of one product id. The stand-in only makes one when tests have set it to paid.
 */
public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
