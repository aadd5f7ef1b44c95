/*
 * Checks two things MainActivity does on start. On the first run of a version it asks for
 * location, geocodes one fix and syncs city, country and carrier to the server. On each resume it
 * shows a battery optimisation prompt five seconds later, unless that prompt was refused within
 * the last day or the app is already exempt. FixedGeocoder makes every Geocoder return a preset
 * address. promptAfter() pauses and resumes the activity and reports the dialog shown after a
 * given wait.
 */
package com.garnolia.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.garnolia.AppTestBase;
import com.garnolia.MainActivity;
import com.garnolia.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The user sync on a new version, and the battery optimisation prompt. */
public class SyncBatteryTest extends AppTestBase {
    private static final String NUMBER = "15550108301";

    /** Robolectric's own geocoder shadow answers per instance, and the app makes its own. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Set by the test before the activity starts; it is static so that geocoders the app
         * creates see the same list.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The coordinates and the max count are ignored, so any fix resolves to the preset
            // address.
            return addresses;
        }
    }

    @Test
    @Config(shadows = FixedGeocoder.class)
    public void newVersionAsksForLocationThenSyncsCityCountryAndCarrierFromOneFix() throws Exception {
        signedIn(NUMBER, "sync-dev-1");
        // This carrier preference is what the sync sends as Deviceop.
        prefs().edit().putString("carier", "TestTel").commit();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled, the simulated GPS location below can be delivered.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Address address = new Address(Locale.US);
        address.setLocality("Springfield");
        address.setCountryCode("US");
        FixedGeocoder.addresses = Collections.singletonList(address);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
        shadowOf(app).grantPermissions(asked);
        // The grant is delivered by calling the activity's callback directly, with request code
        // 101 and a grant for each of two permissions.
        activity.onRequestPermissionsResult(101, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The location has no coordinates set, which does not matter because the geocoder ignores
        // them.
        shadowOf(locations).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        assertTrue(waitUntil(() -> server.log().stream().anyMatch(l -> l.contains("api=Syncuser"))));
        assertTrue(server.log().stream().anyMatch(l -> l.contains("Userid=" + NUMBER + "&Deviceudid=sync-dev-1&Devicecn=US&Deviceci=Springfield&Deviceop=TestTel")));
        // After the sync, the stored version number is 1.
        assertEquals(1, prefs().getInt("last_version_number_izone", -1));
    }

    private AlertDialog promptAfter(ActivityController<MainActivity> controller, long millis) {
        // Clears earlier dialogs so that a null result means none appeared during this wait.
        ShadowAlertDialog.reset();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void batteryPromptFiveSecondsAfterResumeContinueOpensSettingsCancelKeepsItAway() throws Exception {
        signedIn(NUMBER, "battery-dev-1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The prompt must not show at 4.9 s and must show once 100 ms more have passed, 5 s in
        // all.
        assertNull(promptAfter(controller, 4900));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.need_ignore_battery_optimization_title), shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(SettingsAccountTest.next(activity, i -> Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS.equals(i.getAction())));

        promptAfter(controller, 5000).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long refused = prefs().getLong("battery_optimization_request_time", 0);
        // The refusal is stamped with the current time.
        assertTrue(System.currentTimeMillis() - refused < 5000);
        assertNull(promptAfter(controller, 5000));
        // Backdating the refusal by 86400000 ms, one day, lets the prompt return on the next
        // resume.
        prefs().edit().putLong("battery_optimization_request_time", refused - 86400000L).commit();
        assertTrue(promptAfter(controller, 5000).isShowing());

        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Once the app is exempt from battery optimisation, no prompt is shown.
        assertNull(promptAfter(controller, 5000));
    }
}
