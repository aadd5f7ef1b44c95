package com.garnolia.billing;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Product ids sold in the store; they match the plan lengths in MainActivity.updateServerPurchase.
 */
public final class BillingConstants {
    private static final String[] IN_APP_SKUS = {
            "com.garnolia.one_year1", "com.garnolia.two_years", "com.garnolia.three_years"};

    private BillingConstants() {
    }

    /**
     * The SKUs of the given type; the app sells no subscriptions, so any type but INAPP has none.
     */
    public static List<String> getSkuList(String type) {
        return BillingClient.SkuType.INAPP.equals(type) ? Arrays.asList(IN_APP_SKUS) : Collections.emptyList();
    }
}
