/*
 * Sends one ping to the VPN server's host as a shell process on a background executor thread and
 * logs its exit code. ping() returns at once, and the caller never sees the result.
 */
package com.garnolia.utils.ping;

import com.garnolia.utils.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.strongswan.android.manager.VpnManager;

public class PingUtil {
    public static final String TAG = "PingUtil";
    public static final String PING_COMMAND = "ping -c 1 -w 1 " + VpnManager.SERVER_URL;

    public static void ping() {
        Log.v(TAG, "Ping");
        ExecutorService executor = Executors.newFixedThreadPool(3);
        executor.execute(PingUtil::executeCmd);
        // let the pool's thread end once the ping has run
        executor.shutdown();
    }

    private static void executeCmd() {
        try {
            Process proc = Runtime.getRuntime().exec(PING_COMMAND);
            // Blocks the pool thread until ping exits; the exit code is logged as success whatever
            // its value.
            int waitFor = proc.waitFor();
            Log.v("execute Ping", "Ping success waitFor = " + waitFor);
            proc.destroy();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
