package com.garnolia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void bytesAndDatesAsTheDashboardShowsThem() {
        assertEquals("512 B", Utils.convertBytes(512));
        assertEquals("1.50 KB", Utils.convertBytes(1536));
        assertEquals("12.34 MB", Utils.convertBytes(12939428));
        assertEquals("5.00 GB", Utils.convertBytes(5L * 1024 * 1024 * 1024));
        // Chart points and the hourly average are megabytes rounded to two decimals.
        assertEquals("1.18", String.valueOf(Utils.convertBytesToMegabytes(1234567)));
        assertEquals(0f, Utils.convertBytesToMegabytes(0f), 0f);
        // Server times are seconds; 1700049600 is 2023-11-15 12:00 UTC.
        assertEquals(1700049600000L, Utils.getDateFromTimestamp(1700049600L).getTime());
        assertEquals("2023-11-15", ParseDateHelper.parseDate(1700049600L));
    }

    @Test
    public void batteryPromptComesBackADayAfterARefusal() {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("iZoneApp", Context.MODE_PRIVATE);
        assertTrue(Utils.needToShowBatteryOptimizationRequest(sp));

        long now = System.currentTimeMillis();
        sp.edit().putLong("battery_optimization_request_time", now - Constants.ONE_HOUR).commit();
        assertFalse(Utils.needToShowBatteryOptimizationRequest(sp));

        sp.edit().putLong("battery_optimization_request_time", now - Constants.ONE_DAY - Constants.ONE_MINUTE).commit();
        assertTrue(Utils.needToShowBatteryOptimizationRequest(sp));
    }
}
