/*
 * Control surface for the VPN tunnel. connect checks preconditions and may throw, disconnect stops
 * the tunnel, and the status methods report the current state.
 */
package org.strongswan.android.manager;

import org.strongswan.android.errors.NoInternetConnectionException;
import org.strongswan.android.errors.NoPermissionException;
import org.strongswan.android.errors.ProfileNotFoundException;
import org.strongswan.android.logic.VpnStateService;

public interface IVpnManager {

    void connect() throws NoInternetConnectionException, ProfileNotFoundException, NoPermissionException;
    void disconnect();
    boolean isConnected();
    VpnStateService.State getFullStatus();

}
