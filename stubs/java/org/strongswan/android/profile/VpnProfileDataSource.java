/*
 * Plain stand-in for the strongSwan VPN client, which is not available here.
 * Profiles are kept as JSON in a SharedPreferences file, one entry per profile id.
 */
package org.strongswan.android.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class VpnProfileDataSource {
	private final Context mContext;
	private SharedPreferences mProfiles;

	public VpnProfileDataSource(Context context) {
		mContext = context;
	}

	public VpnProfileDataSource open() {
		mProfiles = mContext.getSharedPreferences("vpn_profiles", Context.MODE_PRIVATE);
		return this;
	}

	public void close() {
		mProfiles = null;
	}

	/**
	 * Stores the profile under its id, replacing any profile with that id.
	 */
	public void insertProfile(VpnProfile profile) {
		mProfiles.edit().putString(String.valueOf(profile.getId()), new Gson().toJson(profile)).apply();
	}

	public void deleteVpnProfile(VpnProfile profile) {
		mProfiles.edit().remove(String.valueOf(profile.getId())).apply();
	}

	/**
	 * Returns null when no profile has this id.
	 */
	public VpnProfile getVpnProfile(long id) {
		return new Gson().fromJson(mProfiles.getString(String.valueOf(id), null), VpnProfile.class);
	}
}
