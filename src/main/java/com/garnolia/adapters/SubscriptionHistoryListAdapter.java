/*
 * Lists a user's past subscriptions with purchase date, formatted expiry date and an optional
 * restore button. setSubscriptions swaps in a new list together with the device's current expiry
 * date. Each bound row compares its own expiry with that date to decide whether its button is
 * enabled, and a click passes the row's subscription to the listener.
 */
package com.garnolia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnolia.R;
import com.garnolia.api.models.SubscriptionHistoryListWrapper;
import com.garnolia.utils.ParseDateHelper;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionHistoryListAdapter extends RecyclerView.Adapter<SubscriptionHistoryListAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    private final OnRestoreClickListener onRestoreClickListener;
    private final ArrayList<SubscriptionHistoryListWrapper.Subscription> subscriptions = new ArrayList<>();
    /**
     * Shared by every row and read in bind; it is 0 before the first setSubscriptions, which
     * enables any row with a positive expiry.
     */
    private long deviceExpiryDate;

    public SubscriptionHistoryListAdapter(Context context, OnRestoreClickListener onRestoreClickListener) {
        this.inflater = LayoutInflater.from(context);
        this.onRestoreClickListener = onRestoreClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_subscription, parent, false);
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

    public void setSubscriptions(List<SubscriptionHistoryListWrapper.Subscription> list, long deviceExpiryDate) {
        subscriptions.clear();
        subscriptions.addAll(list);
        // Stored before notifyDataSetChanged so the rebinds it triggers see the new date.
        this.deviceExpiryDate = deviceExpiryDate;
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvPurchaseDateValue;
        private final TextView tvExpiryDateValue;
        private final TextView buttonRestore;

        ViewHolder(View itemView) {
            super(itemView);
            tvPurchaseDateValue = itemView.findViewById(R.id.tvPurchaseDateValue);
            tvExpiryDateValue = itemView.findViewById(R.id.tvExpiryDateValue);
            buttonRestore = itemView.findViewById(R.id.buttonRestore);
        }

        void bind(SubscriptionHistoryListWrapper.Subscription subscription) {
            // The purchase date is shown as given, while the numeric expiry is formatted by
            // ParseDateHelper.
            tvPurchaseDateValue.setText(subscription.getDate());
            tvExpiryDateValue.setText(ParseDateHelper.parseDate(subscription.getExpiryDate()));
            // Visibility and enabled state are separate: rows offering restore show the button,
            // yet it stays disabled unless their expiry is strictly later, so an equal date
            // disables it.
            buttonRestore.setVisibility(subscription.getRestoreOption() ? View.VISIBLE : View.GONE);
            buttonRestore.setOnClickListener(v -> onRestoreClickListener.onRestoreClick(subscription));
            // Only subscriptions that outlast the device's current one can be restored
            buttonRestore.setEnabled(subscription.getExpiryDate() > deviceExpiryDate);
        }
    }

    public interface OnRestoreClickListener {
        void onRestoreClick(SubscriptionHistoryListWrapper.Subscription subscription);
    }
}
