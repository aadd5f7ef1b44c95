/*
 * Plain stand-in for the strongSwan VPN client, which is not available here.
 */
package org.strongswan.android.profile;

import java.util.Arrays;
import java.util.List;

public enum VpnType {
	IKEV2_CERT_EAP(VpnTypeFeature.USER_PASS);

	public enum VpnTypeFeature {
		USER_PASS
	}

	private final List<VpnTypeFeature> mFeatures;

	VpnType(VpnTypeFeature... features) {
		mFeatures = Arrays.asList(features);
	}

	public boolean has(VpnTypeFeature feature) {
		return mFeatures.contains(feature);
	}
}
