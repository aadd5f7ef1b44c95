/*
 * Shows the in-app products that can be bought and starts a Google Play purchase when the user
 * taps one. The host MainActivity is cached in onAttach. It then supplies the VpnManager in
 * onCreate and the BillingManager in onCreateView, so these callbacks must run in that order
 * before initView. Product details come from an async billing query, with a JSON copy in shared
 * preferences as the fallback. The adapter's row callback routes back into buyViaGoogle. When
 * disconnectVpn drops an active connection it sets a flag, and the next onResume reconnects
 * through the activity.
 */
package com.garnolia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.garnolia.MainActivity;
import com.garnolia.R;
import com.garnolia.adapters.PurchasesAdapter;
import com.garnolia.billing.BillingConstants;
import com.garnolia.billing.BillingManager;
import com.garnolia.models.SkuListModel;
import com.garnolia.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.strongswan.android.manager.VpnManager;

public class PlansFragment extends Fragment {
    private static final String TAG = PlansFragment.class.getSimpleName();
    private MainActivity mainActivity;
    private BillingManager billingManager;
    private VpnManager vpnManager;
    /**
     * Set only by disconnectVpn when it drops a live connection; read and cleared in onResume so
     * the reconnect happens once.
     */
    private boolean vpnWasConnected = false;
    private PurchasesAdapter adapter;
    SharedPreferences sp;

    public static PlansFragment newInstance() {
        return new PlansFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException for any host other than MainActivity; every other
        // method relies on this reference until onDetach clears it.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vpnManager = mainActivity.getVpnManager();
        // loadPurchasesList reads its cached product list from this file when the billing query
        // fails.
        sp = mainActivity.getSharedPreferences("iZoneApp", Context.MODE_PRIVATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before connecting, so a second onResume without a new disconnect
        // does nothing.
        if (vpnManager != null && vpnWasConnected) {
            vpnWasConnected = false;
            mainActivity.connectVpn();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plans, container, false);
        // Fetched before initView because loadPurchasesList, started from initView, calls it
        // straight away.
        billingManager = mainActivity.getBillingManager();
        initView(view);
        return view;
    }

    public void initView(View view){
        TextView tvSecureNote = view.findViewById(R.id.tvSecureNote);

        SpannableString spannableString = new SpannableString(tvSecureNote.getText());
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                mainActivity.selectItem(MainActivity.MENU_TERMS);
            }
        };
        // The clickable range runs from character index 54 to the end of the note, so the string
        // must be at least 54 characters long or setSpan throws IndexOutOfBoundsException; tapping
        // the range opens the terms screen.
        spannableString.setSpan(clickableSpan, 54, spannableString.length(), 0);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
        tvSecureNote.setMovementMethod(LinkMovementMethod.getInstance());
        tvSecureNote.setText(spannableString);

        RecyclerView recyclerView = view.findViewById(R.id.rvPurchases);
        // With no context the adapter stays null and no products are loaded; the billing callback
        // checks for that null.
        if (getContext() != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);

            // The SkuDetails of each tapped row is passed to buyViaGoogle.
            adapter = new PurchasesAdapter(getContext(), this::buyViaGoogle);
            recyclerView.setAdapter(adapter);
            loadPurchasesList();
        }

        Button btnRedeem = view.findViewById(R.id.btnRedeem);
        // Both buttons replace this screen through MainActivity, tagging the new screen with
        // MENU_SUBSCRIPTION.
        btnRedeem.setOnClickListener((v) -> mainActivity.replaceFragment(RedeemFragment.newInstance(), MainActivity.MENU_SUBSCRIPTION, true));

        Button btnRestorePurchases = view.findViewById(R.id.buttonRestore);
        btnRestorePurchases.setOnClickListener((v) -> mainActivity.replaceFragment(PurchasesHistoryFragment.newInstance(), MainActivity.MENU_SUBSCRIPTION, true));


    }

    private void loadPurchasesList() {
        // Only INAPP products from the BillingConstants list are queried, and the result arrives
        // in the callback after this method has returned.
        billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, BillingConstants.getSkuList(BillingClient.SkuType.INAPP), (billingResult, skuDetailsList) -> {
            List<SkuDetails> list = new ArrayList<>();
            Log.d(TAG, "Query sku " + billingResult.getResponseCode());
            // A live result wins. On any error code or a null list, the JSON cached under
            // sku_details is parsed with Gson instead, and a missing or empty cache leaves the
            // list empty.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                list.addAll(skuDetailsList);
            } else {
                String skuDetailsStr = sp.getString("sku_details", "");
                if (!skuDetailsStr.isEmpty()) {
                   list.addAll(new Gson().fromJson(skuDetailsStr, SkuListModel.class).skuList);
                }
            }
            // An empty list here means neither the query nor the cache gave products, so the user
            // gets an error toast and the adapter keeps its old rows.
            if (!list.isEmpty()) {
                if (adapter != null) adapter.setSubscriptions(list);
            } else {
                Toast.makeText(getContext(), "Error loading subscriptions", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void buyViaGoogle(SkuDetails skuDetails) {
        // The purchase type must match the INAPP type used for the query that produced these
        // details.
        billingManager.initiatePurchaseFlow(skuDetails, BillingClient.SkuType.INAPP);
    }

    private void disconnectVpn() {
        Log.d(TAG, "changeVpnStatus");
        // Only an active connection sets the flag, so onResume never reconnects a VPN that was
        // already off.
        if (vpnManager != null) {
            if (vpnManager.isConnected()) {
                vpnWasConnected = true;
                vpnManager.disconnect();
            }
        }
    }
}
