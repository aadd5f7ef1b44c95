/*
 * Plain stand-in for the strongSwan VPN client, which is not available here.
 */
package org.strongswan.android.profile;

public class VpnProfile {
	private long mId;
	private String mName, mGateway, mUsername, mPassword;
	private VpnType mVpnType;

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getGateway() {
		return mGateway;
	}

	public void setGateway(String gateway) {
		mGateway = gateway;
	}

	public VpnType getVpnType() {
		return mVpnType;
	}

	public void setVpnType(VpnType type) {
		mVpnType = type;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}
}
