/*
 * Timer task that pings the VPN server through PingUtil only while the screen is off; when Utils
 * reports the screen awake, the run logs and returns without pinging.
 */
package com.garnolia.utils.ping;

import android.content.Context;

import com.garnolia.utils.Log;
import com.garnolia.utils.Utils;

import java.util.TimerTask;

public class PingTimerTask extends TimerTask {
    public static final String TAG = "PingTimerTask";
    private final Context context;

    public PingTimerTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Log.v(TAG, "PingTask run()");
        if (Utils.isScreenAwake(context)) {
            Log.v(TAG, "PingTask isScreenAwake = true");
            return;
        }
        Log.v(TAG, "PingTask isScreenAwake = false. Try ping server");
        PingUtil.ping();
    }
}
