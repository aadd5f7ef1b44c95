/*
 * Tests the Redeem and Restore screens opened from the plans screen, against the stub server.
 * Coupon codes are typed in and answered in a dialog, and a purchase is moved from the
 * subscription history to this device. Setup goes straight to the server through call. The UI is
 * then driven, and the server's state is read back to confirm each effect.
 */
package com.garnolia.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.garnolia.AppTestBase;
import com.garnolia.MainActivity;
import com.garnolia.R;
import com.garnolia.api.models.SubscriptionHistoryListWrapper;
import com.garnolia.fragments.GraphFragment;
import com.garnolia.fragments.RedeemFragment;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.List;

/** Coupons and the purchase history, opened from the plans screen. */
public class RedeemRestoreTest extends AppTestBase {
    static final String NUMBER = "15550106101";

    /**
     * Reuses PlansPurchaseTest.plans, then clicks the given button in the current fragment's view
     * and idles the looper so the new fragment is shown.
     */
    private MainActivity open(int button) {
        MainActivity activity = PlansPurchaseTest.plans(Robolectric.buildActivity(MainActivity.class));
        activity.getCurrentFragment().getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Types a code, submits it, waits for a dialog and returns its message after pressing OK,
     * which may change the current fragment.
     */
    private String redeem(MainActivity activity, String code) throws Exception {
        View view = activity.getCurrentFragment().getView();
        ((EditText) view.findViewById(R.id.edtRedeemCode)).setText(code);
        view.findViewById(R.id.btnRedeem).performClick();
        AlertDialog[] dialog = new AlertDialog[1];
        // isShowing is checked as well, since a dialog from an earlier redeem can still be the
        // latest one until a new dialog replaces it.
        assertTrue(waitUntil(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0].isShowing()));
        String message = shadowOf(dialog[0]).getMessage().toString();
        dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void seededCouponRedeemsAndOkReturnsToTheDashboard() throws Exception {
        signedIn(NUMBER, "redeem-dev-1");
        MainActivity activity = open(R.id.btnRedeem);
        View view = activity.getCurrentFragment().getView();
        ((EditText) view.findViewById(R.id.edtRedeemCode)).setText("STUBCOUPON00003");
        // The button stays disabled for this 15-character code, while the 16-character codes used
        // below can be submitted.
        assertFalse(view.findViewById(R.id.btnRedeem).isEnabled());

        assertEquals("Coupon accepted: your plan is extended by 30 days.", redeem(activity, "STUBCOUPON000030"));
        assertTrue(activity.getCurrentFragment() instanceof GraphFragment);
        // The server now reports packageType UL for this device, confirming that the redemption
        // reached it.
        assertTrue(call("portableapi?api=checksubscription&Userid=" + NUMBER + "&Deviceudid=redeem-dev-1").contains("\"packageType\":\"UL\""));
    }

    @Test
    public void usedOrUnknownCouponShowsTheServersMessage() throws Exception {
        signedIn(NUMBER, "redeem-dev-2");
        // Redeems the coupon once, directly on the server, so the app's attempt below finds it
        // already used.
        call("portableapi?api=redeem_portable_coupon&Userid=" + NUMBER + "&Deviceudid=redeem-dev-2&Cid=STUBCOUPON000365");
        MainActivity activity = open(R.id.btnRedeem);

        assertEquals("This coupon has already been used.", redeem(activity, "STUBCOUPON000365"));
        assertEquals("This coupon code is not valid.", redeem(activity, "NOSUCHCOUPON0000"));
        // Failed redemptions leave the user on RedeemFragment, unlike the accepted one, which
        // returns to the dashboard.
        assertTrue(activity.getCurrentFragment() instanceof RedeemFragment);
    }

    private void subscribe(String deviceId, String orderId, int days) throws Exception {
        // The receipt is JSON carrying the order id, URL-encoded because it holds quotes and
        // braces.
        call("portableapi?api=Subscribe&plateform=android&Userid=" + NUMBER + "&Deviceudid=" + deviceId + "&PackageType=UL&PackageDuration="
                + days + "&receipt_data=" + URLEncoder.encode("{\"orderId\":\"" + orderId + "\"}", "UTF-8"));
    }

    private List<SubscriptionHistoryListWrapper.Subscription> history() throws Exception {
        // Reads the server's own history for the user, not the list the app shows.
        return new Gson().fromJson(call("portableapi?api=subscriptionhistory&Userid=" + NUMBER), SubscriptionHistoryListWrapper.class).getSubscriptions();
    }

    @Test
    public void restoreMovesASubscriptionHereAndRefusesOneExpiringEarlier() throws Exception {
        signedIn(NUMBER, "old-dev");
        subscribe("old-dev", "GPA.S", 365);
        // GPA.S runs 365 days and GPA.L 730, so GPA.L expires later.
        subscribe("old-dev", "GPA.L", 730);
        // Signing in again rewrites DEVICE_ID, so the app now runs as new-dev while both purchases
        // sit on old-dev.
        signedIn(NUMBER, "new-dev");
        MainActivity activity = open(R.id.buttonRestore);
        RecyclerView list = activity.findViewById(R.id.rvPurchasesHistory);
        // Both of the user's purchases must be listed before a row can be clicked.
        assertTrue(waitUntil(() -> list.getChildCount() == 2));

        // Restoring GPA.L, the later-expiring purchase, moves it to new-dev and stores its expiry
        // date in pref_device_expiry_date.
        list.getChildAt(1).findViewById(R.id.buttonRestore).performClick();
        assertTrue(waitUntil(() -> activity.getString(R.string.subscription_restored).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("new-dev", history().get(1).getUdid());
        assertEquals(history().get(1).getExpiryDate(), prefs().getLong("pref_device_expiry_date", 0));

        // GPA.S ends before what this device now has.
        list.getChildAt(0).findViewById(R.id.buttonRestore).performClick();
        // The refusal toast is checked with no wait, so it follows from the click itself, and
        // GPA.S stays on old-dev.
        assertEquals(activity.getString(R.string.can_not_restore), ShadowToast.getTextOfLatestToast());
        assertEquals("old-dev", history().get(0).getUdid());
    }
}
