/*
 * Declares a single no-argument callback, onActionDone, for implementers to supply.
 */
package org.strongswan.android.util;

public interface IOnActionDone {
	void onActionDone();
}
