/*
 * Declares a single no-argument callback, stateChanged, which carries no state details.
 */
package org.strongswan.android.util;

public interface MyVpnStateListener {
	void stateChanged();
}
