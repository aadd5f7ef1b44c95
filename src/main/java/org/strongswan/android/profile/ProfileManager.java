package org.strongswan.android.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.garnolia.utils.Log;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.strongswan.android.manager.VpnManager;
import org.strongswan.android.preferences.AppPreferences;
import org.strongswan.android.util.IOnActionDone;
import org.strongswan.android.util.UrlHelper;

/**
 * Downloads the device's certificate (profile.p12) from the certificate API and keeps the one VPN
 * profile that uses it. The downloads block, so VpnManager calls them on a new thread; the action
 * always runs on the main thread afterwards, whether the download worked or not.
 */
public class ProfileManager {
    private static final String TAG = "ProfileManager";
    private static final long PROFILE_ID = 1L;
    private static final OkHttpClient client = new OkHttpClient();
    private final Context context;
    private final SharedPreferences sp;

    public ProfileManager(Context context) {
        this.context = context.getApplicationContext();
        sp = this.context.getSharedPreferences("iZoneApp", Context.MODE_PRIVATE);
    }

    /**
     * Downloads only when profile.p12 is missing or the certificate API asks to regenerate it. A
     * failed check keeps the existing file.
     */
    public void downloadProfileIfNeed(IOnActionDone action) {
        boolean need = !new File(getProfilePath()).exists();
        if (!need) {
            try {
                need = fetchJson(UrlHelper.buildCheckCertUrl(sp.getString("DEVICE_ID", ""))).get("regenerate").getAsBoolean();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "certificate check failed: " + e);
            }
        }
        if (need) {
            downloadProfile(action);
        } else {
            runOnMainThread(action);
        }
    }

    /**
     * The user's password, then a token, then the certificate for this device.
     */
    public void downloadProfile(IOnActionDone action) {
        String userId = sp.getString("Number", "");
        try {
            String password = fetchJson(UrlHelper.buildGetUserUrl(userId)).get("password").getAsString();
            String token = fetchJson(UrlHelper.buildGenTokenUrl()).get("token").getAsString();
            byte[] pkcs12 = fetch(UrlHelper.buildGetCertUrl(password, sp.getString("DEVICE_ID", ""), userId, token));
            try (FileOutputStream out = new FileOutputStream(getProfilePath())) {
                out.write(pkcs12);
            }
            AppPreferences.getAppSettings(context).setSetting(AppPreferences.Settings.PASSWORD, password);
            createProfileData();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "profile download failed: " + e);
        }
        runOnMainThread(action);
    }

    public void deleteProfile() {
        new File(getProfilePath()).delete();
        VpnProfile profile = getProfile();
        if (profile != null) {
            VpnProfileDataSource source = new VpnProfileDataSource(context).open();
            source.deleteVpnProfile(profile);
            source.close();
        }
    }

    /**
     * Null until a profile is stored.
     */
    public VpnProfile getProfile() {
        VpnProfileDataSource source = new VpnProfileDataSource(context).open();
        VpnProfile profile = source.getVpnProfile(PROFILE_ID);
        source.close();
        return profile;
    }

    /**
     * Stores the profile for the downloaded certificate, replacing the earlier one.
     */
    public void createProfileData() {
        VpnProfile profile = new VpnProfile();
        profile.setId(PROFILE_ID);
        profile.setName(VpnManager.SERVER_URL);
        profile.setGateway(VpnManager.SERVER_URL);
        profile.setVpnType(VpnType.IKEV2_CERT_EAP);
        profile.setUsername(sp.getString("Number", ""));
        profile.setPassword(AppPreferences.getAppSettings(context).getString(AppPreferences.Settings.PASSWORD));
        VpnProfileDataSource source = new VpnProfileDataSource(context).open();
        source.insertProfile(profile);
        source.close();
    }

    private String getProfilePath() {
        return AppPreferences.getAppSettings(context).getString(AppPreferences.Settings.FILE_PATH);
    }

    private static byte[] fetch(String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(url + " answered " + response.code());
            }
            return response.body().bytes();
        }
    }

    private static JsonObject fetchJson(String url) throws IOException {
        return new Gson().fromJson(new String(fetch(url), "UTF-8"), JsonObject.class);
    }

    private static void runOnMainThread(IOnActionDone action) {
        new Handler(Looper.getMainLooper()).post(action::onActionDone);
    }
}
