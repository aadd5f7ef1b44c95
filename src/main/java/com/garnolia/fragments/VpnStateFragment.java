/*
 * Shows the VPN connection state with a toggle and drives connect and disconnect through the
 * activity's VpnManager, which calls stateChanged whenever the state moves. A tap disconnects when
 * connected; otherwise it asks for VPN permission or checks the device with the server before
 * calling the activity's connectVpn. Each state change goes through updateView, where reportError
 * first shows at most one error dialog per connection ID, and only then are the button image,
 * status text and progress dialog set. Errors for connection IDs at or below
 * mDismissedConnectionID count as no error, and both IDs survive in the saved state, so an
 * acknowledged error does not reappear after recreation.
 */
package com.garnolia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonSyntaxException;
import com.garnolia.LogActivity;
import com.garnolia.MainActivity;
import com.garnolia.R;
import com.garnolia.api.ApiClient;
import com.garnolia.api.LoggingInterceptor;
import com.garnolia.api.models.CheckConnection;
import com.garnolia.utils.Log;
import com.garnolia.utils.Utils;

import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.logic.imc.ImcState;
import org.strongswan.android.manager.VpnManager;
import org.strongswan.android.profile.VpnProfileDataSource;
import org.strongswan.android.util.MyVpnStateListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VpnStateFragment extends Fragment implements MyVpnStateListener {
    private static final String TAG = VpnStateFragment.class.getSimpleName();
    private AlertDialog mErrorDialog;
    /**
     * ID of the connection whose error is being reported; it is copied to mDismissedConnectionID
     * when the user acknowledges the dialog.
     */
    private long mErrorConnectionID;
    /**
     * Highest connection ID whose error the user acknowledged; errors for this ID and any lower
     * one are suppressed.
     */
    private long mDismissedConnectionID;
    private static final String KEY_ERROR_CONNECTION_ID = "error_connection_id";

    private VpnManager vpnManager;
    private MainActivity mainActivity;
    private ImageView btnConnectVPN;
    private TextView vpnStatus;
    /**
     * Set on CONNECTED and cleared on the next DISABLED, so the graph refresh runs once per
     * finished session.
     */
    private boolean vpnWasConnected = false;
    private static final String KEY_DISMISSED_CONNECTION_ID = "dismissed_connection_id";
    private SharedPreferences sp;
    private String deviceId;
    private Call<CheckConnection> checkConnectionCall;
    private boolean isTryToDownloadCertificate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so mainActivity is already set here. A missing DEVICE_ID
        // yields the default "".
        sp = mainActivity.getSharedPreferences("iZoneApp", Context.MODE_PRIVATE);
        deviceId = sp.getString("DEVICE_ID", "");
        mErrorConnectionID = 0;
        mDismissedConnectionID = 0;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_ERROR_CONNECTION_ID)) {
                // Both keys are written together in onSaveInstanceState, so checking one covers
                // the other; the values come back as boxed Long and the cast unboxes them.
                mErrorConnectionID = (long) savedInstanceState.getSerializable(KEY_ERROR_CONNECTION_ID);
                mDismissedConnectionID = (long) savedInstanceState.getSerializable(KEY_DISMISSED_CONNECTION_ID);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_ERROR_CONNECTION_ID, mErrorConnectionID);
        outState.putSerializable(KEY_DISMISSED_CONNECTION_ID, mDismissedConnectionID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.vpn_state_fragment, container, false);
        VpnProfileDataSource profileDataSource = new VpnProfileDataSource(getActivity());
        profileDataSource.open();
        profileDataSource.getVpnProfile(1L);
        profileDataSource.close();
        btnConnectVPN = v.findViewById(R.id.btnConnectVPN);
        LinearLayout connectionLayout = v.findViewById(R.id.llVpnState);
        connectionLayout.setOnClickListener(view -> changeVpnStatus());
        // Starts with the disabled image until the first state arrives.
        enableDisConnectButton(false);

        vpnStatus = v.findViewById(R.id.vpnStatus);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Registration and the first updateView run 100 ms later on the main thread; until then
        // vpnManager is null, so taps in that window do nothing in changeVpnStatus.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Detached within the 100 ms, for example when the activity closed at once.
                if(mainActivity == null)
                    return;
                vpnManager = mainActivity.getVpnManager();
                vpnManager.registerMyVpnStateListener(VpnStateFragment.this);
                updateView();
            }
        }, 100);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Registers only while vpnManager is still unset; unlike the delayed runnable in
        // onCreateView, this one does not call updateView.
        mainHandler.post(() -> {
            if(vpnManager == null) {
                vpnManager = mainActivity.getVpnManager();
                vpnManager.registerMyVpnStateListener(VpnStateFragment.this);
            }
        });
    }

    private void changeVpnStatus()
    {
        Log.d(TAG, "changeVpnStatus");
        if(vpnManager != null) {
            if (vpnManager.isConnected()) {
                vpnManager.disconnect();
            } else {
                // Without VPN permission the request goes out, and onActivityResult continues to
                // checkConnectionStatus when it returns RESULT_OK for VPN_REQUEST_CODE.
                if (vpnManager.isPermissionGranted()) {
                    checkConnectionStatus();
                } else {
                    vpnManager.askPermissionRequest();
                }
            }
        }
    }

    /**
     * Before connecting, the server is asked about this device. An "inactive" status opens the
     * plans instead of connecting.
     */
    private void checkConnectionStatus()
    {
        mainActivity.showProgressDialogMessageBottom();
        checkConnectionCall = ApiClient.getClient().checkConnectionStatus(deviceId);
        checkConnectionCall.enqueue(new Callback<CheckConnection>() {
            @Override
            public void onResponse(Call<CheckConnection> call, Response<CheckConnection> response) {
                mainActivity.dismissDialog();
                CheckConnection checkConnection = response.body();
                // A null body, as for a non-2xx response, still connects; only an explicit
                // "inactive" status blocks the connection.
                if (checkConnection!=null) {
                    if (checkConnection.getStatus().getStatus().equalsIgnoreCase("inactive")) {
                        mainActivity.selectItem(MainActivity.MENU_SUBSCRIPTION);
                    } else {
                        mainActivity.connectVpn();
                    }
                }else
                {
                    mainActivity.connectVpn();
                }
            }

            @Override
            public void onFailure(Call<CheckConnection> call, Throwable t) {
                t.printStackTrace();
                mainActivity.dismissDialog();
                // A cancel from onDestroy also lands here, and the check keeps it from showing a
                // network error dialog for a closing screen.
                if (!call.isCanceled()) {
                    // Gson parse failures are logged with the last JSON captured by
                    // LoggingInterceptor; any other failure is logged as a network error for the
                    // request URL.
                    if (t instanceof IllegalStateException || t instanceof JsonSyntaxException)
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    else
                        Utils.logNetworkError(call.request().url().toString());

                    mainActivity.showNetworkErrorDialog();

                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VpnManager.VPN_REQUEST_CODE) {
                // Only RESULT_OK continues; a refused permission leaves the VPN off with no
                // message.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        checkConnectionStatus();
                        break;
                }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hiding the error dialog here does not update mDismissedConnectionID, so the same error
        // can be shown again when the view next updates.
        hideErrorDialog();
        mainActivity.dismissDialog();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // Stops state callbacks; the binding is shared with the activity, which releases it. Then
        // any pending status call is cancelled.
        if(vpnManager != null)
        {
            vpnManager.unregisterMyVpnStateListener(this);
        }

        if(checkConnectionCall != null)
            checkConnectionCall.cancel();
    }

    @Override
    public void stateChanged() {
        updateView();
    }

    private void updateView() {
        Log.d(TAG, "updateView ");
        // Reached only after vpnManager is set, from the delayed runnable, stateChanged or
        // clearError.
        VpnStateService.State state = vpnManager.getFullStatus();

        Log.d(TAG, "updateView state = "+state);

        // An active error takes over the screen, and the state switch is skipped.
        if (reportError(vpnManager.getConnectionId(), vpnManager.getError(),
                vpnManager.getImcState())) {
            return;
        }
        switch (state)
        {
            case DISABLED:
                enableDisConnectButton(false);
                mainActivity.dismissDialog();
                vpnStatus.setText(R.string.turn_on);
                if (vpnWasConnected) {
                    vpnWasConnected = false;

                    Log.d(TAG, "get new values after disconnect");
                    mainActivity.refreshGraph();
                }

                // On DISABLED with IS_FIRST_SESSION set, a connection starts automatically and the
                // flag is cleared, so this happens once.
                if(sp.getBoolean("IS_FIRST_SESSION", false))
                {
                    changeVpnStatus();
                    sp.edit().putBoolean("IS_FIRST_SESSION", false).apply();
                }

                break;
            case CONNECTED:
                mainActivity.dismissDialog();
                enableDisConnectButton(true);
                vpnWasConnected = true;

                vpnStatus.setText(R.string.turn_off);

                break;
            case CONNECTING:
                // CONNECTING and DISCONNECTING only show progress and text; the button image keeps
                // its previous state.
                mainActivity.showProgressDialogMessageBottom(getString(R.string.connecting_message));
                vpnStatus.setText(R.string.turning_on);
                break;
            case DISCONNECTING:
                mainActivity.showProgressDialogMessageBottom(getString(R.string.state_disconnecting));
                vpnStatus.setText(R.string.turning_off);
                break;
        }
    }

    /**
     * Example: with mDismissedConnectionID 3 and connection 4 failing as UNREACHABLE,
     * mErrorConnectionID becomes 4, the dialog shows and true is returned; after OK, dismissed
     * becomes 4, so connection 4's error reads as NO_ERROR and the normal states return.
     */
    private boolean reportError(long connectionID, VpnStateService.ErrorState error, ImcState state)
    {
        if (connectionID > mDismissedConnectionID)
            mErrorConnectionID = connectionID;
        else
            error = VpnStateService.ErrorState.NO_ERROR;

        if (error == VpnStateService.ErrorState.NO_ERROR){
            hideErrorDialog();
            return false;
        }
        // While a dialog is open, later callbacks keep the screen as it is instead of stacking a
        // second dialog.
        if (mErrorDialog != null)
            return true;

        mainActivity.dismissDialog();
        enableDisConnectButton(false);
        vpnStatus.setText(getString(R.string.turn_on));
        switch (error)
        {
            case AUTH_FAILED:
                // An authentication failure while the IMC state is BLOCK gets the assessment
                // message instead of the plain auth message.
                if (state == ImcState.BLOCK)
                    showErrorDialog(R.string.error_assessment_failed);
                else
                    showErrorDialog(R.string.error_auth_failed);
                break;
            case PEER_AUTH_FAILED:
                showErrorDialog(R.string.error_peer_auth_failed);
                break;
            case LOOKUP_FAILED:
                showErrorDialog(R.string.error_lookup_failed);
                break;
            case UNREACHABLE:
                showErrorDialog(R.string.error_unreachable);
                break;
            default:
                showErrorDialog(R.string.error_generic);
                break;
        }
        return true;
    }

    private void showErrorDialog(int msgId) {
        mErrorDialog = new AlertDialog.Builder(getActivity())
                .setMessage(msgId)
                .setNeutralButton(R.string.show_log, this::openLogAndClearError)
                .setPositiveButton(android.R.string.ok, this::clearErrorAndDismiss)
                .setOnDismissListener(this::onErrorDialogDismissed)
                .show();
    }

    private void enableDisConnectButton(boolean isEnabled) {
        btnConnectVPN.setBackgroundResource(isEnabled ? R.drawable.ic_enableonoff : R.drawable.ic_disableonoff);
    }

    private void hideErrorDialog() {
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
    }

    /**
     * Disconnects and marks the current error connection as dismissed before redrawing, so
     * reportError then sees no error and hides the dialog.
     */
    private void clearError() {
        if (vpnManager != null)
            vpnManager.disconnect();
        mDismissedConnectionID = mErrorConnectionID;
        updateView();
    }

    private void openLogAndClearError(DialogInterface dialog, int which) {
        clearError();
        dialog.dismiss();
        startActivity(new Intent(getActivity(), LogActivity.class));
    }

    private void clearErrorAndDismiss(DialogInterface dialog, int which) {
        clearError();
        dialog.dismiss();
    }

    /**
     * Runs on every dismissal, including both button paths and hideErrorDialog, so mErrorDialog is
     * null whenever no dialog is showing.
     */
    private void onErrorDialogDismissed(DialogInterface dialog) {
        mErrorDialog = null;
    }
}
