/*
 * Lazily created singleton that turns two preconditions for a VPN connection into checked
 * exceptions. The device must be online, and a file must exist at the profile path stored in app
 * settings. Each check returns normally when its condition holds and throws otherwise.
 */
package org.strongswan.android.errors;

import android.content.Context;

import java.io.File;

import org.strongswan.android.preferences.AppPreferences;
import org.strongswan.android.util.SystemUtil;

public class ErrorChecker implements IVpnDetailsChecker {

    private static volatile ErrorChecker errorChecker;

    private ErrorChecker() {

    }

    public static ErrorChecker get() {
        // Double-checked locking; the volatile field makes the constructed instance visible to
        // other threads.
        if (errorChecker == null) {
            synchronized (ErrorChecker.class) {
                if (errorChecker == null) {
                    errorChecker = new ErrorChecker();
                }
            }
        }
        return errorChecker;
    }

    @Override
    public void checkOnline(Context context) throws NoInternetConnectionException {
        if (!SystemUtil.isInternetOnline(context)) {
            throw new NoInternetConnectionException();
        }
    }

    @Override
    public void checkIsProfileExist(Context context) throws ProfileNotFoundException {
        String pathToProfilePkcs12 = AppPreferences.getAppSettings(context).getString(AppPreferences.Settings.FILE_PATH);
        if (!(new File(pathToProfilePkcs12)).exists()) {
            throw new ProfileNotFoundException();
        }
    }
}
