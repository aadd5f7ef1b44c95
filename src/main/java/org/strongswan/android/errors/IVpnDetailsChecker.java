/*
 * Contract for pre-connection checks, each reporting failure by throwing its own checked
 * exception.
 */
package org.strongswan.android.errors;

import android.content.Context;

public interface IVpnDetailsChecker {

    void checkOnline(Context context) throws NoInternetConnectionException;
    void checkIsProfileExist(Context context) throws ProfileNotFoundException;

}
