/*
 * Checked exception thrown when the device is offline before connecting or downloading.
 */
package org.strongswan.android.errors;

public class NoInternetConnectionException extends Exception {
}
