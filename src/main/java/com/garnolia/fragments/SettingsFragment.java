/*
 * Builds the settings screen: reconnect switches for Wi-Fi and mobile data kept in shared
 * preferences, the stored account number, the app version, and a picker for the proxy server. The
 * server list is cached as JSON under pref_available_proxy_servers. fillServerData draws the
 * server block from that cache, and getAvailableServers refreshes the cache from the API and then
 * redraws. Choosing a server in the list sends its address to the API and, on success, saves it as
 * pref_default_proxy_server. If the VPN is connected at that point, it is disconnected, and
 * stateChanged then sees the DISABLED state and starts a new connection.
 */
package com.garnolia.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garnolia.MainActivity;
import com.garnolia.R;
import com.garnolia.adapters.ServersListAdapter;
import com.garnolia.api.ApiClient;
import com.garnolia.api.LoggingInterceptor;
import com.garnolia.api.models.AvailableServersWrapper;
import com.garnolia.models.AvailableServerModel;
import com.garnolia.services.MyVpnListenerService;
import com.garnolia.utils.Log;
import com.garnolia.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.strongswan.android.errors.NoInternetConnectionException;
import org.strongswan.android.errors.NoPermissionException;
import org.strongswan.android.errors.ProfileNotFoundException;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.manager.VpnManager;
import org.strongswan.android.util.MyVpnStateListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles its own three switches, and VPN state changes once reconnectVPN has registered it with
 * the VPN manager.
 */
public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, MyVpnStateListener {

    private static final String TAG = "SettingsFragment";

    /**
     * Set in onAttach and cleared in onDetach; onCreate, onCreateView and the network callbacks
     * all read it, so they depend on the fragment being attached.
     */
    private MainActivity mainActivity;
    private SharedPreferences sp;
    private Switch switchWiFi, switchMobile, switchAutomaticReconnect;
    private TextView tvUseServer;
    private ImageView imgServer;
    private View serverBlock, serverDivider;

    /**
     * Taken from the activity in onCreate, which the fragment lifecycle runs after onAttach has
     * set mainActivity.
     */
    private VpnManager vpnManager;
    /**
     * Set by reconnectVPN just before it disconnects, and cleared by stateChanged when it
     * reconnects, so only the DISABLED state that follows a requested disconnect starts a new
     * connection.
     */
    private boolean vpnWasConnected = false;
    /**
     * Lets onDestroy unregister the state listener only when reconnectVPN actually registered it.
     */
    private boolean vpnListenerWasRegistered = false;
    private RecyclerView rvServers;
    private ServersListAdapter serversListAdapter;

    /**
     * Starts empty and is replaced from the cached JSON in fillServerData; showPopupMenu and
     * getServerAddress both search this list.
     */
    private List<AvailableServersWrapper.Server> availableServers = new ArrayList<>();

    /**
     * Both calls are kept so cancelCalls can cancel any pending request in onDestroy.
     */
    private Call<AvailableServersWrapper> availableServersCall;
    private Call<ResponseBody> setProxyServerCall;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vpnManager = mainActivity.getVpnManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // The same preference file is read by the phone verification screen, so keys such as
        // Number and DEVICE_ID are shared between the two.
        sp = mainActivity.getSharedPreferences("iZoneApp", Context.MODE_PRIVATE);
        initView(view);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mainActivity = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
    }

    private void initView(View view) {
        switchMobile = view.findViewById(R.id.switchMobile);
        switchWiFi = view.findViewById(R.id.switchWiFi);
        switchAutomaticReconnect = view.findViewById(R.id.switchAutomaticReconnect);
        serverBlock = view.findViewById(R.id.serverBlock);
        serverDivider = view.findViewById(R.id.serverDivider);
        LinearLayout llRateUs = view.findViewById(R.id.llRateUs);
        TextView tvAppVersion = view.findViewById(R.id.tvAppVersion);
        tvAppVersion.setText(Utils.getAppVersion(mainActivity));
        llRateUs.setOnClickListener(v -> mainActivity.goToPlayMarket());
        // Both flags default to true when never saved, so on a fresh install all three switches
        // start on.
        boolean isWifi = sp.getBoolean("prefIsReconnectWifi", true);
        boolean isMobile = sp.getBoolean("prefIsReconnectMobile", true);
        switchWiFi.setChecked(isWifi);
        switchMobile.setChecked(isMobile);

        // The master switch is only ever turned on here; when both flags are off it keeps whatever
        // state the layout gives it.
        if (isWifi || isMobile) {
            switchAutomaticReconnect.setChecked(true);
        }

        // Listeners are attached only after the saved state has been restored, so the setChecked
        // calls above neither write preferences nor cascade between switches.
        switchAutomaticReconnect.setOnCheckedChangeListener(this);
        switchWiFi.setOnCheckedChangeListener(this);
        switchMobile.setOnCheckedChangeListener(this);
        // Number is stored as digits without a plus sign, so one is prepended here; with no stored
        // number the label shows just "+".
        String phoneNumber = "+" + sp.getString("Number", "");
        TextView txtNumberValue = view.findViewById(R.id.tvAccountValue);
        txtNumberValue.setText(phoneNumber);
        View llAccount = view.findViewById(R.id.accountBlock);
        llAccount.setOnClickListener(v -> mainActivity.replaceFragment(AccountFragment.newInstance(), MainActivity.MENU_SETTINGS, true));

        // Rotating the arrow by 180 degrees mirrors it for right-to-left layouts.
        if (Utils.isRightToLeft()) {
            ImageView imgArrow = view.findViewById(R.id.imgArrow);
            imgArrow.setRotation(180f);
        }

        tvUseServer = view.findViewById(R.id.tvUseServer);
        imgServer = view.findViewById(R.id.imgServer);

        ImageView imgArrowDown = view.findViewById(R.id.imgArrowDown);
        imgArrowDown.setOnClickListener(view1 -> showPopupMenu());
        // The server block is drawn from the cache first, so the last known server shows at once;
        // getAvailableServers then refreshes the cache and redraws when its response arrives.
        fillServerData();

        getAvailableServers();

        rvServers = view.findViewById(R.id.rvServers);

        // The adapter hands each tapped item to onServerChosen; without a context no adapter is
        // created.
        if (getContext() != null) {
            serversListAdapter = new ServersListAdapter(getContext(), this::onServerChosen);
            rvServers.setAdapter(serversListAdapter);
        }
    }

    private void fillServerData() {
        // An empty string means nothing has been cached yet, so the server block keeps its layout
        // visibility.
        String savedServersStr = sp.getString("pref_available_proxy_servers", "");

        if (!savedServersStr.isEmpty()) {
            // getAvailableServers caches the whole wrapper, so the JSON parses back into the same
            // type.
            availableServers = new Gson().fromJson(savedServersStr, AvailableServersWrapper.class).getServers();

            if (availableServers != null && !availableServers.isEmpty()) {
                String proxyServer = sp.getString("pref_default_proxy_server", "");

                Log.v(TAG, "proxyServer = " + proxyServer);

                boolean hasServer = false;

                for (AvailableServersWrapper.Server server : availableServers) {
                    Log.v(TAG, "server.getServer() = " + server.getServer());

                    // Compares each server's address with the saved default, ignoring case; the
                    // first match sets the title and flag and ends the loop.
                    if (server.getServer().equalsIgnoreCase(proxyServer)) {
                        Log.v(TAG, "server.getServer().equalsIgnoreCase(proxyServer)");
                        hasServer = true;
                        tvUseServer.setText(getServerTitle(server.getName()));
                        imgServer.setImageResource(getServerFlag(server.getName()));
                        serverBlock.setVisibility(View.VISIBLE);
                        serverDivider.setVisibility(View.VISIBLE);
                        break;
                    }
                }

                // Servers exist but none matches the saved default (for example,
                // pref_default_proxy_server is still empty), so the user is prompted to choose
                // one.
                if (!hasServer) {
                    tvUseServer.setText(getString(R.string.choose_server));
                    serverBlock.setVisibility(View.VISIBLE);
                    serverDivider.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The label and flag change at once, before the API answers; the default is saved only if
     * setProxyServer gets a successful response.
     */
    private void onServerChosen(AvailableServerModel serverItem) {
        tvUseServer.setText(serverItem.getTitle());
        imgServer.setImageResource(serverItem.getResId());
        // Maps the item id back to an address; a null result from getServerAddress makes
        // setProxyServer return without a request.
        String address = getServerAddress(serverItem.getId());
        setProxyServer(address);
        rvServers.setVisibility(View.GONE);
    }

    /**
     * Keeps the master switch equal to "Wi-Fi or mobile" and writes each child's state to
     * preferences.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        // Each child whose state changes re-enters this method, and that call saves its
        // preference; turning the master off therefore saves both flags as false.
        if (id == R.id.switchAutomaticReconnect) {
            switchWiFi.setChecked(isChecked);
            switchMobile.setChecked(isChecked);
        } else if (id == R.id.switchWiFi) {
            sp.edit().putBoolean("prefIsReconnectWifi", isChecked).apply();

            if (isChecked) {
                // The listener is detached while the master is forced on, so that change does not
                // re-enter and turn the other child on too. For example, with both off, turning
                // Wi-Fi on turns the master on but leaves mobile off.
                switchAutomaticReconnect.setOnCheckedChangeListener(null);
                switchAutomaticReconnect.setChecked(true);
                switchAutomaticReconnect.setOnCheckedChangeListener(this);
            } else if (!switchMobile.isChecked()) {
                // The listener stays attached here, but both children are already off, so the
                // master's own callback changes nothing further.
                switchAutomaticReconnect.setChecked(false);
            }
        } else if (id == R.id.switchMobile) {
            sp.edit().putBoolean("prefIsReconnectMobile", isChecked).apply();

            if (isChecked) {
                switchAutomaticReconnect.setOnCheckedChangeListener(null);
                switchAutomaticReconnect.setChecked(true);
                switchAutomaticReconnect.setOnCheckedChangeListener(this);
            } else if (!switchWiFi.isChecked()) {
                switchAutomaticReconnect.setChecked(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled calls still reach onFailure, where the isCanceled check skips their logging.
        cancelCalls();

        if (vpnManager != null && vpnListenerWasRegistered) {
            vpnManager.unregisterMyVpnStateListener(this);
        }
    }

    /**
     * Toggles the server list: it hides the list when it is shown, and otherwise fills it with the
     * servers that are not currently selected.
     */
    private void showPopupMenu() {
        if (rvServers.getVisibility() == View.VISIBLE) {
            rvServers.setVisibility(View.GONE);
        } else {
            if (getContext() == null) {
                return;
            }

            if (!availableServers.isEmpty()) {
                List<AvailableServerModel> servers = new ArrayList<>();

                for (AvailableServersWrapper.Server server : availableServers) {
                    // Filters by title rather than by address. For example, while the USA title is
                    // shown, only servers whose name lacks "US" are listed.
                    if (!tvUseServer.getText().toString().contains(getServerTitle(server.getName())))
                        servers.add(new AvailableServerModel(server.getName(), getServerTitle(server.getName()), getServerFlag(server.getName())));
                }

                serversListAdapter.setServers(servers);
                rvServers.setVisibility(View.VISIBLE);
            }

            else {
                // With no servers known, a refresh is started and the user sees a no-connection
                // message; a later tap shows the list if the refresh has filled the cache.
                getAvailableServers();
                Toast.makeText(getContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A reply with a body and a positive count replaces the cache and redraws the server block;
     * failures are only logged and leave the cache untouched.
     */
    private void getAvailableServers() {
        availableServersCall = ApiClient.getClient().getAvailableServers();
        availableServersCall.enqueue(new Callback<AvailableServersWrapper>() {
            @Override
            public void onResponse(@NonNull Call<AvailableServersWrapper> call, @NonNull Response<AvailableServersWrapper> response) {
                AvailableServersWrapper wrapper = response.body();
                // A null body or a zero count leaves the previously cached list in place.
                if (wrapper != null && wrapper.getCount() > 0) {
                    String serialized = new Gson().toJson(wrapper);
                    sp.edit().putString("pref_available_proxy_servers", serialized).apply();
                    fillServerData();
                }
            }

            @Override
            public void onFailure(@NonNull Call<AvailableServersWrapper> call, @NonNull Throwable t) {
                t.printStackTrace();
                // Requests cancelled by cancelCalls are not logged.
                if (!call.isCanceled()) {
                    // Parse failures are logged together with the last JSON body captured by the
                    // logging interceptor; every other failure is logged as a network error.
                    if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    } else {
                        Utils.logNetworkError(call.request().url().toString());
                    }
                }
            }
        });
    }

    /**
     * Sends the chosen address to the API, keyed by the stored DEVICE_ID. Only a successful
     * response saves it as the default and restarts the VPN.
     */
    private void setProxyServer(final String proxyServer) {
        if (proxyServer == null) {
            return;
        }

        final String deviceId = sp.getString("DEVICE_ID", "");
        setProxyServerCall = ApiClient.getClient().setProxyServer(deviceId, proxyServer);
        setProxyServerCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    sp.edit().putString("pref_default_proxy_server", proxyServer).apply();
                    // Runs after the preference is written, so the reconnect that follows uses the
                    // new default.
                    reconnectVPN();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                t.printStackTrace();
                if (!call.isCanceled()) {
                    if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    } else {
                        Utils.logNetworkError(call.request().url().toString());
                    }
                }
            }
        });
    }

    /**
     * Called by the VPN manager for each state change once reconnectVPN has registered this
     * fragment.
     */
    @Override
    public void stateChanged() {
        if (vpnManager.getFullStatus() == VpnStateService.State.DISABLED) {
            // Reconnects only after the disconnect that reconnectVPN asked for.
            if (vpnWasConnected) {
                vpnWasConnected = false;
                // Runs just before the new connection is started.
                mainActivity.refreshGraph();
                connectVPN();
            }
        }
    }

    /**
     * Only a connected VPN is restarted. The listener is registered before disconnect so that the
     * DISABLED state which follows reaches stateChanged.
     */
    private void reconnectVPN() {
        if (vpnManager != null && vpnManager.isConnected()) {
            vpnWasConnected = true;
            vpnListenerWasRegistered = true;
            vpnManager.registerMyVpnStateListener(this);
            vpnManager.disconnect();
        }
    }

    /**
     * Makes sure a profile is present, then connects inside the callback and starts
     * MyVpnListenerService; each failure shows a toast.
     */
    private void connectVPN() {
        Log.d(TAG, "connect");
        try {
            // The outer catch handles a missing connection reported by the profile step, and the
            // inner catches handle the errors that connect can throw.
            vpnManager.downloadProfileIfNeed(() -> {
                try {
                    vpnManager.connect();
                    mainActivity.startService(new Intent(mainActivity, MyVpnListenerService.class));
                } catch (NoInternetConnectionException e1) {
                    Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                    e1.printStackTrace();
                } catch (ProfileNotFoundException e1) {
                    Toast.makeText(getActivity(), R.string.no_profile_found, Toast.LENGTH_LONG).show();
                    e1.printStackTrace();
                } catch (NoPermissionException e1) {
                    Toast.makeText(getActivity(), R.string.no_permission, Toast.LENGTH_LONG).show();
                    e1.printStackTrace();
                }
            });
        } catch (NoInternetConnectionException e) {
            Toast.makeText(getActivity(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Both calls may be null if their requests were never started.
     */
    private void cancelCalls() {
        if (availableServersCall != null) {
            availableServersCall.cancel();
        }

        if (setProxyServerCall != null) {
            setProxyServerCall.cancel();
        }
    }

    /**
     * Any name containing "US" gets the USA title and every other name gets the Europe title; for
     * example, "US-East" maps to USA and "DE" maps to Europe.
     */
    private String getServerTitle(String name) {
        if (name.contains("US"))
            return getString(R.string.server_title_usa);
        else
            return getString(R.string.server_title_europe);
    }

    /**
     * Uses the same "US" substring rule as getServerTitle, so each title always has its matching
     * flag.
     */
    private int getServerFlag(String name) {
        if (name.contains("US"))
            return R.drawable.ic_usa_flag;
        else
            return R.drawable.ic_flag_european_union;
    }

    /**
     * Matches by substring: it returns the address of the first cached server whose name appears
     * inside id, or null if none does.
     */
    private String getServerAddress(String id) {
        for (AvailableServersWrapper.Server server : availableServers) {
            if (id.contains(server.getName())) {
                return server.getServer();
            }
        }

        return null;
    }
}
