package com.garnolia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.garnolia.AppTestBase;
import com.garnolia.R;
import com.garnolia.services.MyVpnListenerService;
import com.garnolia.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.manager.VpnManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** MyVpnListenerService following the VPN state that VpnManager drives. */
public class VpnCompanionServiceTest extends AppTestBase {
    private VpnStateService vpn;
    private VpnManager manager;

    @Before
    public void downloadProfile() throws Exception {
        vpn = Robolectric.setupService(VpnStateService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnStateService.class), vpn.onBind(null));
        ShadowVpnService.setPrepareResult(null);
        signedIn("15550107101", "vpn-dev-101");
        manager = new VpnManager(app, "vpn-dev-101");
        boolean[] done = {false};
        manager.downloadProfile(() -> done[0] = true);
        assertTrue(waitUntil(() -> done[0]));
    }

    /** Connects with a damaged certificate file on Wi-Fi, so the attempt fails. */
    private void failOnWifi(boolean reconnect) throws Exception {
        prefs().edit().putBoolean(Constants.PREF_IS_RECONNECT_WIFI, reconnect).commit();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.setupService(MyVpnListenerService.class);
        Files.write(new File(app.getFilesDir(), "profile.p12").toPath(), "damaged".getBytes());
        manager.connect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void managerBeforeItsBindCompletesConnectsAndUnbindsAndABoundOneStopsListening() throws Exception {
        VpnManager early = new VpnManager(app, "vpn-dev-101");
        early.disconnect();
        while (shadowOf(app).getNextStartedService() != null) {
        }
        early.connect();
        assertEquals(CharonVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        int bound = shadowOf(app).getBoundServiceConnections().size();
        early.unbind();
        assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());

        int[] calls = {0};
        manager.registerMyVpnStateListener(() -> calls[0]++);
        manager.unbind();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, calls[0]);
    }

    @Test
    public void connectedStateShowsTheStatusNotification() throws Exception {
        MyVpnListenerService service = Robolectric.setupService(MyVpnListenerService.class);
        manager.connect();
        assertTrue(waitUntil(() -> vpn.getState() == VpnStateService.State.CONNECTED));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.connected_notification), notification.extras.getString(Notification.EXTRA_TEXT));
        manager.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void errorOnWifiWithReconnectOnTriesAgainTenSecondsLater() throws Exception {
        failOnWifi(true);
        assertEquals(VpnStateService.ErrorState.AUTH_FAILED, vpn.getErrorState());
        assertEquals(1, vpn.getConnectionID());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.TEN_SECONDS));
        assertEquals(2, vpn.getConnectionID());
    }

    @Test
    public void errorOnWifiWithReconnectOffStopsTheConnection() throws Exception {
        failOnWifi(false);
        assertTrue(prefs().getBoolean(Constants.PREF_DISCONNECTED_BY_NETWORK, false));
        assertEquals(VpnStateService.ErrorState.NO_ERROR, vpn.getErrorState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.TEN_SECONDS));
        assertEquals(1, vpn.getConnectionID());
    }

    @Test
    public void disconnectActionDisconnectsAConnectedVpn() throws Exception {
        ServiceController<MyVpnListenerService> controller =
                Robolectric.buildService(MyVpnListenerService.class, new Intent("action_disconnect")).create();
        manager.connect();
        assertTrue(waitUntil(() -> vpn.getState() == VpnStateService.State.CONNECTED));
        controller.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnStateService.State.DISABLED, vpn.getState());
        assertTrue(prefs().getBoolean(Constants.PREF_DISCONNECTED_BY_SCREEN_OFF, false));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
