/*
 * Stand-in for Google Play billing (IabHelper API), which is not served here. It answers unpaid
 * (see IabHelper), so it makes no purchase; the app reads no member of one, it only passes it on.
 */
package com.renneza.ilockersecurenotes.inapppurchase;

/**
 * A purchase of one product id.
 */
public class Purchase {
}
