/*
 * Checked exception thrown when no file exists at the stored profile path.
 */
package org.strongswan.android.errors;

public class ProfileNotFoundException extends Exception{
}
