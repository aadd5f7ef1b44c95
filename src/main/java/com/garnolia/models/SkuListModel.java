/*
 * Lets Gson store and restore a list of SkuDetails. The JsonAdapter annotation routes the skuList
 * field through SkuDetailsListAdapter. The adapter writes each product as its original JSON text
 * and rebuilds each one from that text, in the same order.
 */
package com.garnolia.models;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The product list cached under "sku_details". Gson keeps each SkuDetails as its original JSON
 * text and builds it again from that text on reading.
 */
public class SkuListModel {

    @JsonAdapter(SkuDetailsListAdapter.class)
    public List<SkuDetails> skuList;

    public SkuListModel(List<SkuDetails> skuList) {
        this.skuList = skuList;
    }

    static class SkuDetailsListAdapter extends TypeAdapter<List<SkuDetails>> {
        @Override
        public void write(JsonWriter out, List<SkuDetails> list) throws IOException {
            out.beginArray();
            for (SkuDetails skuDetails : list) {
                // Each product goes out as a JSON string holding escaped JSON, not as a nested
                // object, so read must take strings back.
                out.value(skuDetails.getOriginalJson());
            }
            out.endArray();
        }

        @Override
        public List<SkuDetails> read(JsonReader in) throws IOException {
            List<SkuDetails> list = new ArrayList<>();
            in.beginArray();
            while (in.hasNext()) {
                try {
                    // A nested object or array here makes nextString throw. Bad JSON inside the
                    // string makes SkuDetails throw JSONException, which is rethrown as
                    // IOException, so the whole list fails rather than skipping one item.
                    list.add(new SkuDetails(in.nextString()));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
            in.endArray();
            return list;
        }
    }
}
