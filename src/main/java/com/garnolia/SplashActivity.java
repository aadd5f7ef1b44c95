/*
 * Runs at start: the first time, it gives the device a random UUID and keeps it in the "iZoneApp"
 * preferences, then asks the server about that id. An answer that has a status is saved twice, as
 * flags in preferences and as JSON in GetDeviceTable. route then opens MainActivity or
 * ActivateActivity from the IS_LOGGED_IN flag and finishes. A failed call still routes after
 * logging a parse or network error; only a call cancelled by onDestroy skips routing.
 */
package com.garnolia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garnolia.api.ApiClient;
import com.garnolia.api.LoggingInterceptor;
import com.garnolia.api.models.CheckDevice;
import com.garnolia.db.DaoMaster;
import com.garnolia.db.DaoSession;
import com.garnolia.db.GetDeviceTable;
import com.garnolia.utils.Log;
import com.garnolia.utils.Utils;

import org.greenrobot.greendao.database.Database;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher: gives the device its id once, asks the server about the device, keeps the answer
 * and opens MainActivity when signed in, else the sign-up.
 */
public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";

    SharedPreferences sp;
    Call<CheckDevice> checkDeviceCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        sp = getSharedPreferences("iZoneApp", Context.MODE_PRIVATE);
        String deviceId = sp.getString("DEVICE_ID", "");
        // An empty string marks a first run; the new id is then reused on every later start.
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            sp.edit().putString("DEVICE_ID", deviceId).apply();
        }
        checkDevice(deviceId);
    }

    private void checkDevice(String deviceId) {
        checkDeviceCall = ApiClient.getClient().getPortableDevice(deviceId);
        checkDeviceCall.enqueue(new Callback<CheckDevice>() {
            @Override
            public void onResponse(@NonNull Call<CheckDevice> call, @NonNull Response<CheckDevice> response) {
                CheckDevice checkDevice = response.body();
                // A body with no status is not saved but still routes, so the device data saved by
                // an earlier run stays as it was.
                if (checkDevice != null && checkDevice.getStatus() != null) {
                    saveDevice(checkDevice);
                }
                route();
            }

            @Override
            public void onFailure(@NonNull Call<CheckDevice> call, @NonNull Throwable t) {
                t.printStackTrace();
                Log.v(TAG, "getPortableDevice onFailure");
                // onDestroy cancels the call, and starting a screen from an activity already gone
                // must be avoided.
                if (!call.isCanceled()) {
                    // These two exceptions come from Gson failing to read the body, so the raw
                    // body kept by LoggingInterceptor is logged with the url; any other failure
                    // counts as a network error.
                    if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    } else {
                        Utils.logNetworkError(call.request().url().toString());
                    }
                    route();
                }
            }
        });
    }

    private void saveDevice(CheckDevice checkDevice) {
        // The match ignores case, so a status name of "UnknownDevice" also sets
        // pref_is_device_unknown to true; a null userId is kept as an empty temp_number.
        sp.edit().putBoolean("pref_is_device_unknown", "unknownDevice".equalsIgnoreCase(checkDevice.getStatus().getName()))
                .putString("temp_number", checkDevice.getUserId() == null ? "" : checkDevice.getUserId())
                .apply();

        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "izone-db");
        Database db = helper.getWritableDb();
        DaoSession daoSession = new DaoMaster(db).newSession();
        // Deleting all rows before the insert leaves only the latest answer in the table.
        daoSession.getGetDeviceTableDao().deleteAll();
        GetDeviceTable table = new GetDeviceTable();
        table.setJson(new Gson().toJson(checkDevice));
        daoSession.insert(table);
        db.close();
    }

    private void route() {
        boolean loggedIn = sp.getBoolean("IS_LOGGED_IN", false);
        startActivity(new Intent(this, loggedIn ? MainActivity.class : ActivateActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (checkDeviceCall != null) {
            checkDeviceCall.cancel();
        }
    }
}
