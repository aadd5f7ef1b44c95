package org.strongswan.android.util;

import com.garnolia.utils.Log;

/**
 * Log class that wraps the app's log utility with an own log tag,
 * which simplifies filtering the VPN related log lines.
 */
public final class VpnLog {
	
	private VpnLog() {
		// Nothing to do here
	}
	
	
	private static final String VPN_LOG_TAG = "vpnLog";
	
	
	public static void i(String msg) {
		Log.i(VPN_LOG_TAG, msg);
	}

	public static void d(String msg) {
		Log.d(VPN_LOG_TAG, msg);
	}
}
