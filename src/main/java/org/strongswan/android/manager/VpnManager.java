/*
 * Front end over the strongSwan VPN services that binds to VpnStateService when constructed and
 * passes that service's state changes on to its own listeners. It also drives profile download,
 * profile deletion and connection. The context is held weakly, so entry points first check it and
 * do nothing once it is gone. Until the bind completes stateService is null, and the getters
 * return defaults instead: DISABLED, NO_ERROR, UNKNOWN, 0 or an empty list. A usual order is
 * construct, check or ask permission, download the profile, connect, then unbind or simpleUnbind.
 */
package org.strongswan.android.manager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.garnolia.R;
import com.garnolia.utils.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.strongswan.android.errors.ErrorChecker;
import org.strongswan.android.errors.NoInternetConnectionException;
import org.strongswan.android.errors.NoPermissionException;
import org.strongswan.android.errors.ProfileNotFoundException;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.logic.imc.ImcState;
import org.strongswan.android.logic.imc.RemediationInstruction;
import org.strongswan.android.preferences.AppPreferences;
import org.strongswan.android.profile.IProfileManager;
import org.strongswan.android.profile.ProfileManager;
import org.strongswan.android.profile.VpnProfile;
import org.strongswan.android.profile.VpnType;
import org.strongswan.android.util.IOnActionDone;
import org.strongswan.android.util.MyVpnStateListener;

public class VpnManager implements IVpnManager, IProfileManager, VpnStateService.VpnStateListener {

    public static final String DISCONNECT = "android.action.DISCONNECT";
    /**
     * Keys in the extras bundle given to CharonVpnService and VpnStateService.connect; the other
     * keys are literals in getProfileInfo.
     */
    private static final String PROFILE_REQUIRES_PASSWORD = "android.MainActivity.REQUIRES_PASSWORD";
    private static final String PROFILE_NAME = "android.MainActivity.PROFILE_NAME";
    private static final String TAG = "VpnManager";
    /**
     * Request code for the VPN consent dialog; the Activity's onActivityResult must match it.
     */
    public static final int VPN_REQUEST_CODE = 1583;
    public static final String SERVER_URL = "server.cloud.example";
    public static final boolean USE_BYOD = true;
    /**
     * Caller-supplied identifier; getProfileInfo builds the local identity from it.
     */
    private String udid;

    /**
     * Weak so that an Activity is not kept alive by this manager; any method may find it cleared
     * and then skips its work.
     */
    private WeakReference<Context> contextReference;
    /**
     * Set and cleared by the service connection callbacks; null until the bind completes.
     */
    private VpnStateService stateService;
    private ProfileManager profileManager;
    /**
     * Listeners are notified in registration order; one added twice is kept once.
     */
    ArrayList<MyVpnStateListener> myVpnStateListeners = new ArrayList<>();

    /**
     * Same setup as the Context constructor; only an Activity context lets askPermissionRequest
     * show the consent dialog.
     */
    public VpnManager(Activity activity, String uid) {
        udid = uid;
        contextReference = new WeakReference<>(activity);
        if (contextReference.get() != null) {
            profileManager = new ProfileManager(contextReference.get());
            // Stores a default profile path if none is set, so that checkIsProfileExist never
            // builds a File from a null path.
            initPreferences();
            // Binding is asynchronous; stateService stays null until onServiceConnected runs.
            bind();
        }
    }

    public VpnManager(Context context, String uid) {
        udid = uid;
        contextReference = new WeakReference<>(context);
        if (contextReference.get() != null) {
            profileManager = new ProfileManager(contextReference.get());
            initPreferences();
            bind();
        }
    }

    /**
     * Shows the system VPN consent dialog when consent is missing, and the result arrives in the
     * Activity's onActivityResult. With a non-Activity context nothing is shown, and only the kind
     * of context is logged.
     */
    public void askPermissionRequest() {
        Log.d(TAG, "askPermissionRequest");
        if (contextReference.get() != null) {
            Log.d(TAG, "contextReference.get() != null");
            // VpnService.prepare returns null when consent is already granted; otherwise it
            // returns the Intent that asks for consent.
            Intent intent = VpnService.prepare(contextReference.get());
            if (intent != null) {
                if(contextReference.get() instanceof Activity) {
                    ((Activity)contextReference.get()).startActivityForResult(intent, VpnManager.VPN_REQUEST_CODE);
                }
            }
            if(contextReference.get() instanceof Activity) {
                Log.d(TAG, "contextReference.get()  instanceof Activity");
            }
            else {
                Log.d(TAG, "contextReference.get() NOT instanceof Activity");
            }
        }
    }

    /**
     * A cleared context counts as not granted.
     */
    public boolean isPermissionGranted() {
        if (contextReference.get() != null) {
            Intent intent = VpnService.prepare(contextReference.get());
            if (intent == null) {
                return true;
            }
        }
        return false;
    }

    private void bind() {
        if (contextReference.get() != null) {
            Intent intent = new Intent(contextReference.get(), VpnStateService.class);
            contextReference.get().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * On connect it registers this manager as a listener and pushes the current state to the
     * listeners once.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            stateService = null;
            Log.d(TAG, "onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            stateService = ((VpnStateService.LocalBinder) service).getService();
            stateService.registerListener(VpnManager.this);
            // Listeners registered before the bind finished get the current state now instead of
            // waiting for the next change.
            stateChanged();
            Log.d(TAG, "onServiceConnected");
        }
    };

    /**
     * Download the certificate from the profileManager
     *
     * @param action action  to  be executed after download is complete
     */
    @Override
    public void downloadProfileIfNeed(IOnActionDone action)  throws NoInternetConnectionException {
        if (contextReference.get() != null) {
            // Throws before any thread starts, so an offline device gets the exception
            // synchronously and no download begins.
            ErrorChecker.get().checkOnline(contextReference.get().getApplicationContext());
            // Each call starts a new thread, and the method returns before the download ends.
            new Thread(() -> profileManager.downloadProfileIfNeed(action)).start();
        }
    }


    /**
     * Download the certificate from the profileManager forcing
     *
     * @param action action  to  be executed after download is complete
     */
    @Override
    public void downloadProfile(IOnActionDone action) throws NoInternetConnectionException {
        Log.v(TAG, "downloadProfile");
        if (contextReference.get() != null) {
            ErrorChecker.get().checkOnline(contextReference.get().getApplicationContext());
            new Thread(() -> profileManager.downloadProfile(action)).start();
        }
    }

    @Override
    public void deleteProfile()  throws ProfileNotFoundException{
        if (contextReference.get() != null) {
            // When the file is absent this throws, and nothing is deleted.
            ErrorChecker.get().checkIsProfileExist(contextReference.get().getApplicationContext());
            profileManager.deleteProfile();
        }
    }

    /**
     * Returns the extras describing the stored profile, or null when the context is gone or
     * ProfileManager has no profile; connect treats null as a bad certificate.
     */
    private Bundle getProfileInfo() {
        if (contextReference.get() != null) {
            VpnProfile profile = profileManager.getProfile();
            if (profile != null) {
                Log.d(TAG, "profile not null");
                Log.d(TAG, "profile id " + profile.getId());
                Bundle profileInfo = new Bundle();
                profileInfo.putLong("_id", profile.getId());
                profileInfo.putString("username", profile.getUsername());
                profileInfo.putString("password", profile.getPassword());
                // True when the profile's VPN type uses username and password authentication.
                profileInfo.putBoolean(PROFILE_REQUIRES_PASSWORD, profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
                profileInfo.putString(PROFILE_NAME, profile.getName());
                profileInfo.putString("remote_id", profile.getGateway());
                // For example, udid abc gives abc.cloud.example.
                profileInfo.putString("local_id", udid + ".cloud.example");
                Log.d(TAG, "profile local id " + profileInfo.getString("local_id"));
                return profileInfo;
            } else {
                Log.d(TAG, "getProfileInfo null");
            }
        }
        return null;
    }

    public boolean isConnected() {
        if (stateService == null) {
            return false;
        }
        return stateService.getState().equals(VpnStateService.State.CONNECTED);
    }

    /**
     * Lets connect skip a second start while a tunnel is up or coming up.
     */
    public boolean isConnectedOrConnecting() {
        if (stateService == null) {
            return false;
        }
        return stateService.getState().equals(VpnStateService.State.CONNECTED)
                || stateService.getState().equals(VpnStateService.State.CONNECTING);
    }

    /**
     * Callers cannot tell an unbound manager from a disabled tunnel, since both give DISABLED.
     */
    public VpnStateService.State getFullStatus() {
        if (stateService == null) {
            Log.d(TAG, " stateService null");
            return VpnStateService.State.DISABLED;
        }
        return stateService.getState();
    }

    public long getConnectionId() {
        if (stateService == null) {
            return 0L;
        }
        return stateService.getConnectionID();
    }

    public VpnStateService.ErrorState getError() {
        if (stateService == null) {
            return VpnStateService.ErrorState.NO_ERROR;
        }
        return stateService.getErrorState();
    }

    public ImcState getImcState() {
        if (stateService == null) {
            return ImcState.UNKNOWN;
        }
        return stateService.getImcState();
    }

    public List<RemediationInstruction> getRemediationInstructions() {
        if (stateService == null) {
            return new ArrayList<>();
        }
        return stateService.getRemediationInstructions();
    }

    @Override
    public void connect() throws NoInternetConnectionException, ProfileNotFoundException, NoPermissionException {
        Log.d(TAG, "connect");
        if (contextReference.get() != null) {
            // Does nothing when already connected or connecting. Checks run in order: profile,
            // online, permission. So a missing profile is reported first even when offline.
            // Before the bind completes the state counts as DISABLED, and CharonVpnService gets the
            // profile alone.
            if (!isConnectedOrConnecting()) {
                ErrorChecker.get().checkIsProfileExist(contextReference.get().getApplicationContext());
                ErrorChecker.get().checkOnline(contextReference.get().getApplicationContext());
                if (!isPermissionGranted()) {
                    throw new NoPermissionException();
                }
                // startService keeps CharonVpnService running with the profile extras; when the
                // state service is bound it also receives the same extras.
                Intent intent = new Intent(contextReference.get(), CharonVpnService.class);
                Bundle extras = getProfileInfo();
                if (extras != null) {
                    Log.d(TAG, "profile info not null connect");
                    intent.putExtras(extras);
                    contextReference.get().startService(intent);
                    if (stateService != null) {
                        stateService.connect(extras, true);
                    }
                } else {
                    Log.e(TAG, "profile info null connect");
                    // Calls createProfileData and shows a wrong-certificate toast without
                    // throwing, so callers cannot tell this case from a started connection.
                    profileManager.createProfileData();
                    // Toasts need a Looper thread, so the toast is posted to the main looper in
                    // case connect runs off the main thread.
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(contextReference.get(), R.string.wrong_certificate, Toast.LENGTH_SHORT).show()
                    );
                }
            }
        }
    }

    @Override
    public void disconnect() {
        Log.d(TAG, "disconnect");
        // Nothing to disconnect while the service is not bound.
        if (stateService != null) {
            stateService.disconnect();
        }
    }

    /**
     * Stops listening and unbinds without disconnecting the tunnel, then clears the context
     * reference, so later calls that need the context do nothing.
     */
    public void simpleUnbind() {
        Log.v(TAG, "simpleUnbind");
        if (contextReference.get() != null) {
            try {
                if (stateService != null) {
                    stateService.unregisterListener(this);
                }
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound; here that exception is swallowed.
                contextReference.get().unbindService(mServiceConnection);
                contextReference.clear();
            } catch (IllegalArgumentException ignored) {

            }
        }
    }

    /**
     * Stops listening and disconnects the tunnel when the service is bound, then unbinds, also
     * from a bind that has not completed yet.
     */
    public void unbind() {
        if (contextReference.get() != null) {
            if (stateService != null) {
                stateService.unregisterListener(this);
                stateService.disconnect();
            }
            // Call once per bind: unlike simpleUnbind, nothing here catches the
            // IllegalArgumentException that unbindService throws for a connection that is not
            // bound, and the context is kept.
            contextReference.get().unbindService(mServiceConnection);
        }
    }

    /**
     * Initialise the path for the profile file in the app settings
     */
    private void initPreferences() {
        // Writes only when no path is stored, so an existing path is kept; the default is
        // profile.p12 in the app's private files directory.
        if (contextReference.get() != null) {
            String currentFilePath = AppPreferences.getAppSettings(contextReference.get()).getString(AppPreferences.Settings.FILE_PATH);
            if (currentFilePath == null) {
                String profilePath = contextReference.get().getFilesDir() + File.separator + "profile.p12";
                Log.d(TAG, "profile path " + profilePath);
                AppPreferences.getAppSettings(contextReference.get()).setSetting(AppPreferences.Settings.FILE_PATH, profilePath);
            }
        }
    }

    public void registerMyVpnStateListener(MyVpnStateListener myVpnStateListener) {
        if (!myVpnStateListeners.contains(myVpnStateListener))
            myVpnStateListeners.add(myVpnStateListener);
    }

    public void unregisterMyVpnStateListener(MyVpnStateListener myVpnStateListener) {
        myVpnStateListeners.remove(myVpnStateListener);
    }

    @Override
    public void stateChanged() {
        for (MyVpnStateListener myVpnStateListener : myVpnStateListeners) {
            myVpnStateListener.stateChanged();
        }
    }
}
