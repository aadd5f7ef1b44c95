/*
 * Lists store subscription products as rows with a shortened title and a price button.
 * setSubscriptions replaces the whole list with one sorted from highest to lowest original price
 * and redraws every row. A click on a row's button passes that row's SkuDetails to the listener
 * given at construction.
 */
package com.garnolia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.garnolia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchasesAdapter extends RecyclerView.Adapter<PurchasesAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    private final OnPurchaseClickListener onPurchaseClickListener;
    private final ArrayList<SkuDetails> subscriptions = new ArrayList<>();

    public PurchasesAdapter(Context context, OnPurchaseClickListener onPurchaseClickListener) {
        this.inflater = LayoutInflater.from(context);
        this.onPurchaseClickListener = onPurchaseClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_purchase, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(subscriptions.get(position));
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    public void setSubscriptions(List<SkuDetails> list) {
        subscriptions.clear();
        subscriptions.addAll(list);
        // Most expensive first
        Collections.sort(subscriptions, (o1, o2) -> {
            long price1 = o1.getOriginalPriceAmountMicros();
            long price2 = o2.getOriginalPriceAmountMicros();
            // Negating the ascending comparison gives descending order: for 9990000 and 4990000
            // micros, price1 > price2 yields 1, times -1 gives -1, so the dearer item sorts first;
            // equal prices give 0.
            return (price1 < price2 ? -1 : (price1 == price2 ? 0 : 1)) * -1;
        });
        notifyDataSetChanged();
    }

    public interface OnPurchaseClickListener {
        void onPurchaseClick(SkuDetails sku);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvPurchaseTitle;
        private final TextView btnPurchase;

        ViewHolder(View itemView) {
            super(itemView);
            tvPurchaseTitle = itemView.findViewById(R.id.tvPurchaseTitle);
            btnPurchase = itemView.findViewById(R.id.btnPurchase);
        }

        void bind(SkuDetails sku) {
            tvPurchaseTitle.setText(getTitle(sku.getTitle()));
            btnPurchase.setText(sku.getPrice());
            // Reattached on each bind so a reused row reports the item it currently shows.
            btnPurchase.setOnClickListener(v -> onPurchaseClickListener.onPurchaseClick(sku));
        }

        // Cuts the app name suffix in parentheses off the store title
        private String getTitle(String title) {
            // Subtracting 1 also drops the space before the parenthesis: "Monthly (App)" has "("
            // at 8, so index 7 gives "Monthly". With no "(", index is -2 and the title stays
            // whole, as it does when "(" sits at position 0 or 1.
            int index = title.indexOf("(") - 1;
            if (index > 0) return title.substring(0, index);
            return title;
        }
    }
}
