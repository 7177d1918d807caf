package com.renneza.ilockersecurenotes;

import com.renneza.ilockersecurenotes.inapppurchase.Inventory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Tests only: Google Play billing for a user who owns Pro. The billing stand-in in stubs/ answers
 * unpaid; a test that needs Pro gives this shadow with @Config(shadows = PaidBilling.class), and
 * every inventory the app reads then owns the product it asks for.
 */
@Implements(Inventory.class)
public class PaidBilling {

    @Implementation
    protected boolean hasPurchase(String sku) {
        return true;
    }
}
