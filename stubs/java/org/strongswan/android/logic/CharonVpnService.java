/*
 * Plain stand-in for the strongSwan VPN client, which is not available here.
 * No tunnel is built: the service only runs. VpnStateService makes the connection attempt and
 * writes it to LOG_FILE in the app's files directory.
 */
package org.strongswan.android.logic;

import android.net.VpnService;

public class CharonVpnService extends VpnService {
	public static final String LOG_FILE = "charon.log";
}
