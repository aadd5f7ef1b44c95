/*
 * Lists the user's past subscriptions that the server marks as restorable and lets the user
 * restore one onto this device. onCreateView loads the preferences before initView, which builds
 * the list and starts the history request for the stored user number. The response fills
 * subscriptionList, which goes to the adapter together with the locally stored expiry. Tapping a
 * row calls restoreSubscription: it refuses entries that expire earlier than the current expiry,
 * otherwise asks the server to restore, and on success stores the new expiry. Both network calls
 * are kept in fields so onDestroy can cancel them.
 */
package com.garnolia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonSyntaxException;
import com.garnolia.MainActivity;
import com.garnolia.R;
import com.garnolia.adapters.SubscriptionHistoryListAdapter;
import com.garnolia.api.ApiClient;
import com.garnolia.api.LoggingInterceptor;
import com.garnolia.api.models.RestorePurchaseWrapper;
import com.garnolia.api.models.SubscriptionHistoryListWrapper;
import com.garnolia.utils.Log;
import com.garnolia.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PurchasesHistoryFragment extends Fragment {
    public static final String TAG = "PurchasesHistoryFragmen";

    private MainActivity mainActivity;
    private SharedPreferences sp;
    private Call<SubscriptionHistoryListWrapper> purchasesHistoryCall;
    private SubscriptionHistoryListAdapter adapter;
    /**
     * Reused across responses: it is cleared and refilled in place, and the adapter receives this
     * same list object.
     */
    private List<SubscriptionHistoryListWrapper.Subscription> subscriptionList = new ArrayList<>();
    private Call<RestorePurchaseWrapper> restorePurchaseCall;

    public static PurchasesHistoryFragment newInstance() {
        return new PurchasesHistoryFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_purchases_history, container, false);
        // Must be set before initView, because loadPurchasesList reads the user id from it at
        // once.
        sp = mainActivity.getSharedPreferences("iZoneApp", Context.MODE_PRIVATE);
        initView(view);
        mainActivity.setTitle(getString(R.string.my_purchases_history));
        return view;
    }

    private void initView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.rvPurchasesHistory);
        if (getContext() != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            adapter = new SubscriptionHistoryListAdapter(getContext(), this::restoreSubscription);
            recyclerView.setAdapter(adapter);
            loadPurchasesList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling makes Retrofit report onFailure with a cancelled call, which both failure
        // handlers skip.
        cancelCalls();
    }

    private void fillSubscriptionsList() {
        if (adapter != null) {
            // Defaults to 0 when no expiry has been saved yet; the value is passed to the adapter
            // alongside the rows.
            long expiry = sp.getLong("pref_device_expiry_date", 0);
            adapter.setSubscriptions(subscriptionList, expiry);
        }
    }

    private void cancelCalls() {
        if (purchasesHistoryCall != null) {
            purchasesHistoryCall.cancel();
        }
        if (restorePurchaseCall != null) {
            restorePurchaseCall.cancel();
        }
    }

    private void loadPurchasesList() {
        // Falls back to an empty string when no user number is stored, and the request is still
        // sent with it.
        String userId = sp.getString("Number", "");

        purchasesHistoryCall = ApiClient.getClient().getPurchasesHistory(userId);
        purchasesHistoryCall.enqueue(new Callback<SubscriptionHistoryListWrapper>() {
            @Override
            public void onResponse(Call<SubscriptionHistoryListWrapper> call, Response<SubscriptionHistoryListWrapper> response) {
                SubscriptionHistoryListWrapper wrapper = response.body();
                // A null body, a null list or an empty list leaves subscriptionList and the
                // adapter untouched, so the screen keeps whatever it showed before, which at first
                // is nothing.
                if (wrapper != null && wrapper.getSubscriptions() != null && wrapper.getSubscriptions().size() > 0) {
                    subscriptionList.clear();
                    for (SubscriptionHistoryListWrapper.Subscription subscription : wrapper.getSubscriptions()) {
                        // Entries without the restore option are dropped; a response of three
                        // entries with one restorable shows a single row.
                        if (subscription.getRestoreOption()) {
                            subscriptionList.add(subscription);
                        }
                    }
                    Log.v(TAG, "subscriptionList = " + subscriptionList);
                    fillSubscriptionsList();
                }
            }

            @Override
            public void onFailure(Call<SubscriptionHistoryListWrapper> call, Throwable t) {
                t.printStackTrace();
                // Failures caused by cancelCalls stay silent; any other failure shows a toast and
                // is reported.
                if (!call.isCanceled()) {
                    Toast.makeText(getContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    // These two exception types come from Gson failing to parse the body, so the
                    // last raw JSON seen by LoggingInterceptor is logged with the URL; anything
                    // else is reported as a network error.
                    if ((t instanceof IllegalStateException) || (t instanceof JsonSyntaxException)) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    } else {
                        Utils.logNetworkError(call.request().url().toString());
                    }
                }
            }
        });
    }

    private void restoreSubscription(SubscriptionHistoryListWrapper.Subscription subscription) {
        long expiry = sp.getLong("pref_device_expiry_date", 0);
        // Only a subscription expiring at or after the stored expiry can be restored: with a
        // stored expiry of 2000, an entry of 1500 is refused here, while 2000 or 2500 goes to the
        // server.
        if (subscription.getExpiryDate() < expiry) {
            Toast.makeText(getContext(), getString(R.string.can_not_restore), Toast.LENGTH_SHORT).show();
        } else {
            String userId = sp.getString("Number", "");
            String deviceId = sp.getString("DEVICE_ID", "");

            // Sends the stored user number, the subscription's transaction id and udid, and this
            // device's stored id.
            restorePurchaseCall = ApiClient.getClient().restorePurchase(userId, subscription.getTransactionId(), subscription.getUdid(), deviceId);
            restorePurchaseCall.enqueue(new Callback<RestorePurchaseWrapper>() {
                @Override
                public void onResponse(Call<RestorePurchaseWrapper> call, Response<RestorePurchaseWrapper> response) {
                    RestorePurchaseWrapper wrapper = response.body();
                    // Success needs a body with a status whose error is null or empty; any other
                    // shape is treated as a refusal.
                    if (wrapper != null && wrapper.getStatus() != null && (wrapper.getStatus().getError() == null || wrapper.getStatus().getError().isEmpty())) {
                        // The restored expiry becomes the stored one, so later restore attempts
                        // are compared against it; the displayed list is not refreshed here.
                        sp.edit().putLong("pref_device_expiry_date", subscription.getExpiryDate()).apply();
                        Toast.makeText(getContext(), getString(R.string.subscription_restored), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.can_not_restore), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<RestorePurchaseWrapper> call, Throwable t) {
                    t.printStackTrace();
                    // Handled like the history request: cancelled calls stay silent, parse errors
                    // log the last JSON, and other errors are logged as network failures.
                    if (!call.isCanceled()) {
                        Toast.makeText(getContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        if ((t instanceof IllegalStateException) || (t instanceof JsonSyntaxException)) {
                            Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                        } else {
                            Utils.logNetworkError(call.request().url().toString());
                        }
                    }
                }
            });
        }
    }
}
