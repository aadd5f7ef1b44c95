/*
 * Plain stand-in for the strongSwan VPN client, which is not available here.
 * It keeps no certificates, so loading and resetting have nothing to do.
 */
package org.strongswan.android.logic;

public class TrustedCertificateManager {
	private static final TrustedCertificateManager INSTANCE = new TrustedCertificateManager();

	public static TrustedCertificateManager getInstance() {
		return INSTANCE;
	}

	public TrustedCertificateManager load() {
		return this;
	}

	public void reset() {
	}
}
