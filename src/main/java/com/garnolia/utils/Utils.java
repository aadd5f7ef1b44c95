package com.garnolia.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;

public final class Utils {
    private static final String TAG = "Utils";
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Utils() {
    }

    /**
     * Byte count as the dashboard shows it, in steps of 1024: "512 B", "1.50 KB", "12.34 MB",
     * "2.00 GB".
     */
    public static String convertBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " " + UNITS[0];
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, UNITS[unit]);
    }

    /**
     * Bytes in megabytes (1024 * 1024 bytes), rounded to two decimals: 1572864 gives 1.5.
     */
    public static float convertBytesToMegabytes(float bytes) {
        return Math.round(bytes * 100 / (1024f * 1024f)) / 100f;
    }

    /**
     * Server time in seconds as a Date.
     */
    public static Date getDateFromTimestamp(long seconds) {
        return new Date(seconds * Constants.ONE_SECOND);
    }

    /**
     * The versionName of the app, or "" when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersion: " + e);
            return "";
        }
    }

    /**
     * Random letters and digits from a secure source.
     */
    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True when the device's language is written right to left.
     */
    public static boolean isRightToLeft() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isScreenAwake(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    public static void logNetworkError(String url) {
        Log.e(TAG, "Network error: " + url);
    }

    public static void logParseError(String url, String json, Throwable t) {
        Log.e(TAG, "Parse error: " + url + " body: " + json + " error: " + t);
    }

    /**
     * The battery optimisation prompt is shown again once a day has passed since the user last
     * refused it (the time MainActivity stores on Cancel); never refused means show it.
     */
    public static boolean needToShowBatteryOptimizationRequest(SharedPreferences sp) {
        long refusedAt = sp.getLong(Constants.PREF_BATTERY_OPTIMIZATION_REQUEST_TIME, 0);
        return System.currentTimeMillis() - refusedAt >= Constants.ONE_DAY;
    }

    /**
     * Opens the system list where the app can be let out of battery optimisation.
     */
    public static void openPowerSettings(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "openPowerSettings: " + e);
        }
    }

    /**
     * Opens the activity and closes the current one, so Back does not return to it.
     */
    public static void startNewActivity(Activity activity, Class<? extends Activity> cls) {
        activity.startActivity(new Intent(activity, cls));
        activity.finish();
    }
}
