/*
 * Opens Settings from MainActivity's drawer and checks the reconnect switches and their
 * preferences, the version and rate-us rows, and the VPN server choice that is sent to the server
 * and kept. It also covers the account screen with its link, purchase history and logout.
 * settings() builds the activity and picks the drawer item, idling the main looper after each
 * step, and click() does the same for any view. next() is static so other test classes can use it
 * to find one started intent among several.
 */
package com.garnolia.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnolia.ActivateActivity;
import com.garnolia.AppTestBase;
import com.garnolia.MainActivity;
import com.garnolia.R;
import com.garnolia.SplashActivity;
import com.garnolia.fragments.AccountFragment;
import com.garnolia.fragments.PurchasesHistoryFragment;
import com.garnolia.fragments.WebFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.function.Predicate;

/** Settings and, from its account row, the account screen. */
public class SettingsAccountTest extends AppTestBase {
    private static final String NUMBER = "15550108101";
    /**
     * Rebuilt by settings(), so a second call replaces the activity the test was using.
     */
    private MainActivity activity;

    private void settings() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, MainActivity.MENU_SETTINGS, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CompoundButton button(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first intent this activity started that matches, past the others (home screen, permission request). */
    static Intent next(Activity activity, Predicate<Intent> match) {
        Intent intent;
        // Each getNextStartedActivity call consumes one intent, so skipped intents are gone for
        // later calls; the result is null when none match.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null && !match.test(intent)) {
        }
        return intent;
    }

    @Test
    public void reconnectSwitchesKeepTheirPreferencesAndMoveEachOther() throws Exception {
        signedIn(NUMBER, "set-dev-1");
        settings();
        // Automatic reconnect reads as on while either network switch is on, and it turns off only
        // when both are off.
        assertTrue(button(R.id.switchAutomaticReconnect).isChecked());
        button(R.id.switchWiFi).setChecked(false);
        assertTrue(button(R.id.switchAutomaticReconnect).isChecked());
        button(R.id.switchMobile).setChecked(false);
        assertFalse(button(R.id.switchAutomaticReconnect).isChecked());
        // Defaults of true make this check fail if either key was never written.
        assertFalse(prefs().getBoolean("prefIsReconnectWifi", true) || prefs().getBoolean("prefIsReconnectMobile", true));

        button(R.id.switchMobile).setChecked(true);
        assertTrue(button(R.id.switchAutomaticReconnect).isChecked());
        assertFalse(button(R.id.switchWiFi).isChecked());
        button(R.id.switchAutomaticReconnect).setChecked(false);
        // Turning automatic reconnect off and on again turns both network switches back on; the
        // defaults of false make the check fail unless both keys were written as true.
        button(R.id.switchAutomaticReconnect).setChecked(true);
        assertTrue(prefs().getBoolean("prefIsReconnectWifi", false) && prefs().getBoolean("prefIsReconnectMobile", false));
    }

    @Test
    public void versionRateUsAndTheServerChoiceSentAndKept() throws Exception {
        signedIn(NUMBER, "set-dev-2");
        settings();
        assertEquals("1.0", text(R.id.tvAppVersion));
        click(R.id.llRateUs);
        assertEquals("market://details?id=com.garnolia", next(activity, i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());

        // A null prepare result means no VPN consent dialog is needed, so connectVpn can go
        // straight to connecting.
        ShadowVpnService.setPrepareResult(null);
        activity.connectVpn();
        assertTrue(waitUntil(() -> activity.getVpnManager().isConnected()));
        assertTrue(waitUntil(() -> text(R.id.tvUseServer).equals(activity.getString(R.string.choose_server))));
        activity.findViewById(R.id.imgArrowDown).performClick();
        RecyclerView servers = activity.findViewById(R.id.rvServers);
        // Two servers are listed, and the second is chosen.
        assertTrue(waitUntil(() -> servers.getChildCount() == 2));
        servers.getChildAt(1).performClick();
        assertTrue(waitUntil(() -> "eu.vpn.test".equals(prefs().getString("pref_default_proxy_server", ""))));
        // The choice is reported to the server with the device id and the chosen host.
        assertTrue(server.log().stream().anyMatch(l -> l.contains("api=setudidserver") && l.contains("udid=set-dev-2&server=eu.vpn.test")));
        // The VPN reconnects once; turned off from the dashboard, it stays off.
        assertTrue(waitUntil(() -> activity.getVpnManager().getConnectionId() == 2 && activity.getVpnManager().isConnected()));
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, MainActivity.MENU_DASHBOARD, 0);
        // Lets the dashboard run for 100 ms of main-looper time before its VPN state row is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        click(R.id.llVpnState);
        idleFor(1000);
        assertFalse(activity.getVpnManager().isConnectedOrConnecting());
        // The connection id stays at 2, so turning the VPN off did not start another connection.
        assertEquals(2, activity.getVpnManager().getConnectionId());

        settings();
        // Reopening Settings shows the saved server by its region name.
        assertEquals("Europe", text(R.id.tvUseServer));
    }

    @Test
    public void accountShowsTheNumberLinkHistoryAndLogsOutToTheSignUp() throws Exception {
        signedIn(NUMBER, "set-dev-3");
        settings();
        click(R.id.accountBlock);
        assertTrue(activity.getCurrentFragment() instanceof AccountFragment);
        // The account number is shown with a leading plus sign.
        assertEquals("+" + NUMBER, text(R.id.tvAccount));

        click(R.id.imgAccountLink);
        assertTrue(activity.getCurrentFragment() instanceof WebFragment);
        assertEquals(activity.getString(R.string.my_account), activity.getSupportActionBar().getTitle());
        // The account page is loaded with the number as its usr parameter.
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl().contains("usr=" + NUMBER + "&"));
        activity.onBackPressed();
        click(R.id.purchasesHistoryBlock);
        assertTrue(activity.getCurrentFragment() instanceof PurchasesHistoryFragment);
        activity.onBackPressed();

        ShadowVpnService.setPrepareResult(null);
        activity.connectVpn();
        assertTrue(waitUntil(() -> activity.getVpnManager().isConnected()));
        click(R.id.logoutBlock);
        assertFalse(activity.getVpnManager().isConnected());
        // A default of true makes this check fail unless logout wrote false.
        assertFalse(prefs().getBoolean("IS_LOGGED_IN", true));
        Intent splash = next(activity, i -> i.getComponent() != null);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        SplashActivity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // A one-element array, because the lambda cannot assign a local variable; it keeps the
        // intent found while polling.
        Intent[] opened = new Intent[1];
        assertTrue(waitUntil(() -> (opened[0] = next(splashActivity, i -> i.getComponent() != null)) != null));
        assertEquals(ActivateActivity.class.getName(), opened[0].getComponent().getClassName());
    }
}
