package org.strongswan.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * VPN settings kept in the app's preferences file, one key per Settings name.
 */
public class AppPreferences {

    public enum Settings {
        FILE_PATH,
        PASSWORD
    }

    private final SharedPreferences sp;

    private AppPreferences(Context context) {
        sp = context.getSharedPreferences("iZoneApp", Context.MODE_PRIVATE);
    }

    public static AppPreferences getAppSettings(Context context) {
        return new AppPreferences(context);
    }

    /**
     * Returns null when the setting was never stored.
     */
    public String getString(Settings setting) {
        return sp.getString(setting.name(), null);
    }

    public void setSetting(Settings setting, String value) {
        sp.edit().putString(setting.name(), value).apply();
    }
}
