/*
 * Checks that a SkuListModel written with plain Gson and read back yields SkuDetails whose getters
 * and original JSON match the ones written.
 */
package com.garnolia.models;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SkuListModelTest {

    @Test
    public void cachedProductListReadsBackAsWorkingSkuDetails() throws Exception {
        SkuDetails sku = new SkuDetails("{\"productId\":\"one_year\",\"type\":\"inapp\",\"price\":\"$9.99\","
                + "\"price_amount_micros\":9990000,\"price_currency_code\":\"USD\",\"title\":\"One year\"}");

        // As MainActivity writes the cache and PlansFragment reads it.
        String json = new Gson().toJson(new SkuListModel(Collections.singletonList(sku)));
        // skuList is read as a field directly, as a cache reader would read it.
        List<SkuDetails> read = new Gson().fromJson(json, SkuListModel.class).skuList;

        assertEquals(1, read.size());
        assertEquals("one_year", read.get(0).getSku());
        assertEquals("$9.99", read.get(0).getPrice());
        assertEquals(9990000L, read.get(0).getPriceAmountMicros());
        // Matching original JSON shows the whole product survived, not just the fields asserted
        // above.
        assertEquals(sku.getOriginalJson(), read.get(0).getOriginalJson());
    }
}
