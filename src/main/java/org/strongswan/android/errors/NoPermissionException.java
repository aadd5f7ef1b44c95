/*
 * Checked exception thrown by connect when VPN consent has not been granted.
 */
package org.strongswan.android.errors;

public class NoPermissionException extends Exception {
}
