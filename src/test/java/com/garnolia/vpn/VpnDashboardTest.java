package com.garnolia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garnolia.AppTestBase;
import com.garnolia.LogActivity;
import com.garnolia.MainActivity;
import com.garnolia.R;
import com.garnolia.fragments.PlansFragment;
import com.garnolia.services.MyVpnListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** VPN on / off from the dashboard's VpnStateFragment. */
public class VpnDashboardTest extends AppTestBase {
    private MainActivity activity;

    /** The default seed, plus a device that used up its free plan today. */
    @Override
    protected Path seed() {
        try {
            Path seed = Files.createTempFile("seed", ".txt");
            Files.write(seed, (new String(Files.readAllBytes(super.seed())) + "\nusage vpn-spent 0 1 600000000\n").getBytes());
            return seed;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void dashboard(String deviceId) throws Exception {
        signedIn("15550107001", deviceId);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void tap() throws Exception {
        assertTrue(waitUntil(() -> activity.findViewById(R.id.llVpnState) != null));
        // VpnStateFragment takes the VpnManager 100 ms after its view is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.findViewById(R.id.llVpnState).performClick();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.vpnStatus)).getText().toString();
    }

    @Test
    public void tapConnectsWithDownloadedProfileAndTapAgainDisconnects() throws Exception {
        dashboard("vpn-dev-1");
        // Settings, Back; a second dashboard, Back: the first keeps one button, and it works.
        for (int item : new int[]{MainActivity.MENU_SETTINGS, MainActivity.MENU_DASHBOARD}) {
            activity.selectItem(item);
            idleFor(200);
            activity.onBackPressed();
            idleFor(200);
        }
        assertEquals(1, current().getChildFragmentManager().getFragments().size());
        tap();
        // The user grants the VPN permission the tap asks for.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(waitUntil(() -> activity.getVpnManager().isConnected()));
        assertEquals(activity.getString(R.string.turn_off), status());
        assertTrue(new File(app.getFilesDir(), "profile.p12").exists());
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.contains(MyVpnListenerService.class.getName()));

        tap();
        assertTrue(waitUntil(() -> activity.getString(R.string.turn_on).equals(status())));
        assertEquals(VpnStateService.State.DISABLED, activity.getVpnManager().getFullStatus());
    }

    @Test
    public void failingConnectionShowsErrorDialogWhoseShowLogOpensTheLog() throws Exception {
        dashboard("vpn-dev-2");
        ShadowVpnService.setPrepareResult(null);
        tap();
        assertTrue(waitUntil(() -> activity.getVpnManager().isConnected()));
        tap();
        Files.write(new File(app.getFilesDir(), "profile.p12").toPath(), "damaged".getBytes());
        tap();
        assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_auth_failed), shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent log;
        // Skips MainActivity's location permission request.
        while ((log = shadowOf(activity).getNextStartedActivity()).getComponent() == null) {
        }
        assertEquals(LogActivity.class.getName(), log.getComponent().getClassName());
        LogActivity logActivity = Robolectric.buildActivity(LogActivity.class, log).setup().get();
        String text = ((TextView) logActivity.findViewById(R.id.log_view)).getText().toString();
        assertTrue(text, text.contains("authentication failed"));
        assertEquals(VpnStateService.ErrorState.NO_ERROR, activity.getVpnManager().getError());
    }

    @Test
    public void dashboardClosedAtOnceTakesNoVpnManagerLater() throws Exception {
        signedIn("15550107001", "vpn-dev-3");
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void inactivePlanSendsTheTapToPlans() throws Exception {
        dashboard("vpn-spent");
        // The dashboard itself opens Plans once for a lapsed plan; the user comes back and taps.
        assertTrue(waitUntil(() -> current() instanceof PlansFragment));
        activity.selectItem(MainActivity.MENU_DASHBOARD);
        ShadowVpnService.setPrepareResult(null);
        tap();
        assertTrue(waitUntil(() -> current() instanceof PlansFragment));
        assertFalse(activity.getVpnManager().isConnectedOrConnecting());
        assertFalse(new File(app.getFilesDir(), "profile.p12").exists());
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
