/*
 * Static helper that reports whether the device has an active network that is also connected, as
 * ConnectivityManager describes it.
 */
package org.strongswan.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class SystemUtil {

	private SystemUtil() {
	}

	public static boolean isInternetOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// With no active network the info is null, so the null check returns false rather than
		// failing.
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
