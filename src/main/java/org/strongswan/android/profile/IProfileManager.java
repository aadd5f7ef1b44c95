/*
 * Declares two profile downloads that take an IOnActionDone and may throw
 * NoInternetConnectionException, and a delete that may throw ProfileNotFoundException.
 */
package org.strongswan.android.profile;

import org.strongswan.android.errors.NoInternetConnectionException;
import org.strongswan.android.errors.ProfileNotFoundException;
import org.strongswan.android.util.IOnActionDone;

public interface IProfileManager {
    void downloadProfileIfNeed(IOnActionDone action) throws NoInternetConnectionException;

    void downloadProfile(IOnActionDone action) throws NoInternetConnectionException;

    void deleteProfile() throws ProfileNotFoundException;
}
