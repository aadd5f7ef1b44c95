/*
 * Drives MainActivity's plans screen for a signed-in user against the stub server. The tests cover
 * cached products listed while billing is unavailable, the error toast with the Redeem and Restore
 * buttons, and purchases pushed straight into the billing manager's onPurchasesUpdated. A
 * delivered purchase is expected to be stored as a subscription row, consumed, sent to the server
 * and cleared, after which the screen returns to GraphFragment. A repeated order is handled once
 * within an activity and refused from a new one. plans is static so RedeemRestoreTest can reuse
 * it.
 */
package com.garnolia.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.garnolia.AppTestBase;
import com.garnolia.MainActivity;
import com.garnolia.R;
import com.garnolia.fragments.GraphFragment;
import com.garnolia.fragments.PlansFragment;
import com.garnolia.fragments.PurchasesHistoryFragment;
import com.garnolia.fragments.RedeemFragment;
import com.garnolia.models.SkuListModel;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The plans screen from the drawer, and a purchase the store reports. */
public class PlansPurchaseTest extends AppTestBase {
    static final String NUMBER = "15550106001";
    /**
     * Kept in a field so a test can pause, stop and destroy the first activity before building a
     * second one.
     */
    ActivityController<MainActivity> controller;

    /** MainActivity as a signed-in user sees it, with Plans picked from the drawer. */
    static MainActivity plans(ActivityController<MainActivity> controller) {
        // setup runs create, start and resume; idling the main looper then lets posted work finish
        // before the drawer is clicked.
        MainActivity activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, MainActivity.MENU_SUBSCRIPTION, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private MainActivity plans() {
        controller = Robolectric.buildActivity(MainActivity.class);
        return plans(controller);
    }

    private static SkuDetails sku(String id, String title, long micros) throws Exception {
        // The price text uses whole dollars from integer division, so 9990000 micros gives "$9",
        // which the first test expects on its last row.
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"" + title + "\",\"price\":\"$"
                + micros / 1000000 + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"USD\"}");
    }

    /** A purchase as the store reports it; only a test makes one. */
    private static void deliver(MainActivity activity, String orderId) throws Exception {
        // The second argument, the signature, is left empty; the token is built from the order id
        // so consumed() can find it, for example GPA.3001 gives token-GPA.3001.
        Purchase purchase = new Purchase("{\"orderId\":\"" + orderId + "\",\"packageName\":\"com.garnolia\","
                + "\"productId\":\"com.garnolia.one_year1\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-" + orderId + "\"}", "");
        // Calls the listener directly with an OK result, the same path a store callback would
        // take.
        activity.getBillingManager().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
    }

    private static long rows(MainActivity activity) {
        return activity.getDaoSession().getSubscriptionTableDao().count();
    }

    private static boolean consumed(String token) {
        // Consumption is detected from MainActivity's log lines, read through ShadowLog, and not
        // from the billing client.
        return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.startsWith("onConsumeFinished " + token));
    }

    @Test
    public void cachedProductsAreListedMostExpensiveFirstWhenBillingIsUnavailable() throws Exception {
        signedIn(NUMBER, "plans-dev-1");
        List<SkuDetails> cached = new ArrayList<>();
        cached.add(sku("com.garnolia.one_year1", "One year (Garnolia VPN)", 9990000));
        cached.add(sku("com.garnolia.three_years", "Three years (Garnolia VPN)", 24990000));
        cached.add(sku("com.garnolia.two_years", "Two years (Garnolia VPN)", 17990000));
        prefs().edit().putString("sku_details", new Gson().toJson(new SkuListModel(cached))).commit();

        MainActivity activity = plans();
        // Billing is pinned as unavailable, so the three rows can come only from the sku_details
        // preference written above.
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, activity.getBillingManager().getBillingClientResponseCode());
        RecyclerView list = activity.findViewById(R.id.rvPurchases);
        // The list fills asynchronously, so waitUntil runs the looper until all three rows are
        // bound.
        assertTrue(waitUntil(() -> list.getChildCount() == 3));
        // Cached in the order one, three and two years, the list starts with Three years ($24.99)
        // and ends at $9, so it is sorted by price, highest first; the title loses its part in
        // brackets.
        assertEquals("Three years", ((TextView) list.getChildAt(0).findViewById(R.id.tvPurchaseTitle)).getText().toString());
        assertEquals("$9", ((TextView) list.getChildAt(2).findViewById(R.id.btnPurchase)).getText().toString());
    }

    @Test
    public void withNoProductsTheErrorToastShowsAndRedeemAndRestoreOpenTheirScreens() throws Exception {
        signedIn(NUMBER, "plans-dev-2");
        MainActivity activity = plans();
        // With no cached products and billing unavailable, the plans screen shows this toast.
        assertEquals("Error loading subscriptions", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnRedeem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof RedeemFragment);
        // Back returns from RedeemFragment to the plans screen, so its Restore button can be
        // found.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.buttonRestore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof PurchasesHistoryFragment);
    }

    @Test
    public void purchaseIsConsumedStoredSentAndClearedAndTheScreenGoesBack() throws Exception {
        signedIn(NUMBER, "plans-dev-3");
        MainActivity activity = plans();
        deliver(activity, "GPA.3001");
        // The row is counted right after delivery, before the looper runs, so storing happens
        // inside the listener call.
        assertEquals(1, rows(activity));

        // Consuming, uploading and clearing span looper turns and server answers, so the test
        // waits for both the empty table and the dashboard fragment.
        assertTrue(waitUntil(() -> rows(activity) == 0 && activity.getCurrentFragment() instanceof GraphFragment));
        assertTrue(consumed("token-GPA.3001"));
        // The server's history must hold the order id as transactionId, tied to this device's id.
        assertTrue(call("portableapi?api=subscriptionhistory&Userid=" + NUMBER).contains("\"transactionId\":\"GPA.3001\",\"udid\":\"plans-dev-3\""));
    }

    @Test
    public void sameOrderFromAFreshActivityIsRefusedAndItsRowStays() throws Exception {
        signedIn(NUMBER, "plans-dev-4");
        MainActivity first = plans();
        // A back-to-back repeat in one activity is consumed but neither stored nor sent again.
        deliver(first, "GPA.4001");
        // The same order delivered again at once must not add a second row.
        deliver(first, "GPA.4001");
        assertEquals(1, rows(first));
        assertTrue(waitUntil(() -> rows(first) == 0));
        // Tears down the first activity, so the next delivery goes through a newly created one.
        controller.pause().stop().destroy();

        MainActivity second = plans();
        deliver(second, "GPA.4001");
        // This time the order is refused: a payment failure dialog appears, the stored row stays
        // and the screen stays on PlansFragment.
        assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(second.getString(R.string.payment_failure), shadowOf(dialog).getMessage().toString());
        assertEquals(1, rows(second));
        assertTrue(second.getCurrentFragment() instanceof PlansFragment);
    }
}
