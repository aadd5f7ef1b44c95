/*
 * Main screen: a navigation drawer swaps fragments in one content frame, and the activity also
 * handles in-app billing, the VPN connection and a user sync run once per app version. onCreate
 * reads preferences, opens a greenDAO session and builds the VpnManager and drawer. It then posts
 * the dashboard fragment, starts billing and, if the version code is newer than the stored one,
 * asks for a location. A location fix is geocoded on a worker thread, saved to preferences and
 * sent by syncUserAPI. Each purchase is consumed, saved locally, then posted to the server, and
 * the local row is deleted on success.
 */
package com.garnolia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garnolia.adapters.DrawerItemCustomAdapter;
import com.garnolia.api.ApiClient;
import com.garnolia.api.LoggingInterceptor;
import com.garnolia.api.models.PurchaseWrapper;
import com.garnolia.api.models.SubscribePurchaseWrapper;
import com.garnolia.billing.BillingConstants;
import com.garnolia.billing.BillingManager;
import com.garnolia.db.DaoMaster;
import com.garnolia.db.DaoSession;
import com.garnolia.db.SubscriptionTable;
import com.garnolia.fragments.GraphFragment;
import com.garnolia.fragments.PlansFragment;
import com.garnolia.fragments.PrivacyPolicyFragment;
import com.garnolia.fragments.RedeemFragment;
import com.garnolia.fragments.SettingsFragment;
import com.garnolia.fragments.VpnStateFragment;
import com.garnolia.fragments.WebFragment;
import com.garnolia.fragments.dialogs.SimpleAlertDialog;
import com.garnolia.models.DataModel;
import com.garnolia.models.SkuListModel;
import com.garnolia.services.MyVpnListenerService;
import com.garnolia.utils.Constants;
import com.garnolia.utils.Log;
import com.garnolia.utils.MessengerUtil;
import com.garnolia.utils.Utils;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.greenrobot.greendao.database.Database;
import org.strongswan.android.errors.NoInternetConnectionException;
import org.strongswan.android.errors.NoPermissionException;
import org.strongswan.android.errors.ProfileNotFoundException;
import org.strongswan.android.manager.VpnManager;
import org.strongswan.android.util.certificate.LoadCertificatesTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    private static final String TAG = "MainActivity";

    /**
     * Drawer positions; they index both the drawerItem array built in onCreate and
     * navigation_drawer_items_array, so all three must keep the same order.
     */
    public final static int MENU_DASHBOARD = 0;
    public final static int MENU_SETTINGS = 1;
    public final static int MENU_SUBSCRIPTION = 2;
    public final static int MENU_SUPPORT = 3;
    public final static int MENU_TERMS = 4;
    public final static int MENU_PRIVACY_POLICY = 5;

    /**
     * Last drawer position chosen through selectItem; openWatsApp re-checks it because the support
     * row never becomes the current screen.
     */
    private int currentPosition = 0;
    Toolbar toolbar;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;
    private String[] mNavigationDrawerItemTitles;
    VpnManager vpnManager;
    SharedPreferences sp;
    DaoMaster.DevOpenHelper helper;
    Database db;
    DaoSession daoSession;
    BillingManager mBillingManager;
    /**
     * Held so cancelCalls can cancel a pending server post when the activity is destroyed.
     */
    Call<SubscribePurchaseWrapper> subscribePurchaseWrapperCall;
    String userId;
    private View progressBlocker;
    String deviceId;
    private static final int REQUEST_PERMISSION_LOCATION = 101;

    LocationManager locManager;
    /**
     * One listener instance, so removeUpdates in onLocationChanged and onDestroy unregisters the
     * same object startGetLocation registered.
     */
    LocationListener locListener = new MyLocationListener();
    boolean gps_enabled = false;
    boolean network_enabled = false;
    /**
     * Order id of the last purchase handled; a purchase delivered again by queryPurchases is
     * skipped only when it repeats this one id.
     */
    String orderId = "";
    Boolean subscriptionWasInactive = false;
    /**
     * Set once the fallback profile download in connectVpn has started, so that download is
     * started at most once per activity instance.
     */
    private boolean isTryingDownloadCertificate = false;
    /**
     * Stays -1 if the package lookup fails, and -1 > -1 is false, so no sync is attempted then.
     */
    int currentVersion = -1;
    Call<ResponseBody> syncUserCall;
    /**
     * When true, onStop requests a GC and opens the home screen; cleared before handing off to
     * another app or screen and set again in onResume.
     */
    private boolean isGCEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressBlocker = findViewById(R.id.progress_blocker);
        Log.d(TAG, "onCreate Activity");
        // userId is empty when no "Number" was stored; it is sent as-is with purchases.
        sp = getSharedPreferences("iZoneApp", Context.MODE_PRIVATE);
        userId = sp.getString("Number", "");
        new LoadCertificatesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mTitle = getTitle();
        mNavigationDrawerItemTitles = getResources().getStringArray(R.array.navigation_drawer_items_array);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);
        new LoadCertificatesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The session opened here serves saveSubscription and clearSubscription until closeDb
        // closes it in onDestroy.
        helper = new DaoMaster.DevOpenHelper(this, "izone-db");
        db = helper.getWritableDb();
        daoSession = new DaoMaster(db).newSession();
        deviceId = sp.getString("DEVICE_ID", "");
        // Device id comes from preferences and is empty if none was stored; the same value goes to
        // the purchase and sync calls.
        vpnManager = new VpnManager(this, deviceId);
        setupToolbar();
        // Entry order matches the MENU_ constants.
        DataModel[] drawerItem = {
                new DataModel(R.drawable.ic_dashboardselected, getString(R.string.dashboard_menu)),
                new DataModel(R.drawable.ic_settings, getString(R.string.settings_menu)),
                new DataModel(R.drawable.ic_subscriptions, getString(R.string.subscriptions_menu)),
                new DataModel(R.drawable.ic_whatsapp_support, getString(R.string.contact_support)),
                new DataModel(R.drawable.ic_termsicon, getString(R.string.tos_menu)),
                new DataModel(R.drawable.ic_privicy_policy, getString(R.string.privacy_policy_menu))
        };

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(this, R.layout.list_view_item_row, drawerItem);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerLayout = findViewById(R.id.drawer_layout);
        setupDrawerToggle();
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Posted so the first fragment is committed after onCreate returns; it is not put on the
        // back stack, so it forms the base under later drawer picks.
        new Handler(Looper.getMainLooper()).post(() -> replaceFragment(GraphFragment.newInstance(), MENU_DASHBOARD, false));
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // When the billing client finishes setup, queryInAppPurchase caches SKU details.
        initializeInAppPurchase();

        // Example: stored code 41 and installed 42 give a sync; syncUserAPI then stores 42 and
        // later launches skip it. Without a location fix nothing is stored, so the next launch
        // tries again.
        int lastCheckedVersionCode = sp.getInt("last_version_number_izone", -1);
        try {
            currentVersion = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        boolean needReSyncUser = currentVersion > lastCheckedVersionCode;
        if (needReSyncUser) {
            // mayRequestLocation returns false while it is asking for permission; a grant then
            // reaches startGetLocation through onRequestPermissionsResult.
            if (mayRequestLocation()) {
                startGetLocation();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Returning from another app restores the onStop behaviour that disableGC turned off.
        enableGC();
        if (mBillingManager != null) {
            // Purchases are queried only after the client reports OK; any found are delivered to
            // onPurchasesUpdated.
            if (mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK) {
                mBillingManager.queryPurchases();
            }
        }
        checkBatteryOptimization();
    }

    private void checkBatteryOptimization() {
        // Runs 5000 ms after resume; the lifecycle is checked inside because the activity may have
        // been paused during the delay.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                return;
            }
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                String packageName = getPackageName();
                boolean isIgnoringOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
                Log.v(TAG, "isIgnoringBatteryOptimizations = " + isIgnoringOptimizations);
                // The prompt needs both: optimization is not ignored, and the helper's check on
                // the stored preferences passes.
                if (!isIgnoringOptimizations && Utils.needToShowBatteryOptimizationRequest(sp)) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.need_ignore_battery_optimization_title)
                            .setMessage(R.string.need_ignore_battery_optimization_message)
                            .setPositiveButton(R.string.action_continue, (dialog, which) -> {
                                dialog.dismiss();
                                // Leaving for system settings must not trigger the home-screen
                                // jump in onStop.
                                disableGC();
                                Utils.openPowerSettings(this);
                            })
                            .setNegativeButton(R.string.action_cancel, (dialog, which) -> {
                                // A refusal records the current time under
                                // battery_optimization_request_time.
                                sp.edit()
                                        .putLong("battery_optimization_request_time", System.currentTimeMillis())
                                        .apply();
                                dialog.dismiss();
                            })
                            .show();
                }
            }
        }, 5000);
    }

    public VpnManager getVpnManager() {
        return vpnManager;
    }

    public void queryInAppPurchase() {
        // Needs mBillingManager set up; it is called from onBillingClientSetupFinished. The cache
        // in "sku_details" is overwritten only on OK with a non-empty list, so a failed query
        // keeps the previous JSON.
        mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, BillingConstants.getSkuList(BillingClient.SkuType.INAPP),
                (responseCode, skuDetailsList) -> {
                    // Process the result.
                    if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                        String skuList = new Gson().toJson(new SkuListModel(skuDetailsList));
                        sp.edit().putString("sku_details", skuList).apply();
                    }
                });

    }

    public void initializeInAppPurchase() {
        // The listener's callbacks drive the purchase flow: setup finished caches SKUs, and
        // updated purchases are consumed, saved and reported.
        mBillingManager = new BillingManager(this, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
                Log.d(TAG, "onBillingClientSetupFinished");
                queryInAppPurchase();
            }

            @Override
            public void onConsumeFinished(String token, BillingResult result) {
                Log.d(TAG, "onConsumeFinished " + token + " result " + result.getResponseCode());
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                Log.d(TAG, "onPurchasesUpdated");
                // Each purchase is consumed at once so the same in-app item can be bought again.
                for (Purchase purchase : purchases) {
                    Log.d(TAG, "Sku " + purchase.getSkus() + " purchase time " + new Date(purchase.getPurchaseTime()) + " original json" + purchase.getOriginalJson());
                    mBillingManager.consumeAsync(purchase.getPurchaseToken());
                    // The raw JSON is saved before the server call, so a local record exists until
                    // updateServerPurchase succeeds and clearSubscription removes it.
                    if (!orderId.equals(purchase.getOrderId())) {
                        saveSubscription(purchase.getOriginalJson());
                        updateServerPurchase(purchase);
                        orderId = purchase.getOrderId();
                    }
                }
            }
        });
    }

    public void disconnectVpn() {
        if (vpnManager != null) {
            if (vpnManager.isConnected()) {
                vpnManager.disconnect();
            }
        }
    }

    public void updateServerPurchase(Purchase purchase) {
        // Only the first SKU decides the package. Example: "com.garnolia.two_years" gives
        // PACKAGE_TWO_YEAR, while an unknown or missing SKU leaves maxDays empty and it is still
        // sent.
        String maxDays = "";
        List<String> skus = purchase.getSkus();
        String sku = skus == null || skus.isEmpty() ? "" : String.valueOf(skus.get(0));
        switch (sku) {
            case "com.garnolia.three_years":
                maxDays = Constants.PACKAGE_THREE_YEAR;
                break;
            case "com.garnolia.two_years":
                maxDays = Constants.PACKAGE_TWO_YEAR;
                break;
            case "com.garnolia.one_year1":
                maxDays = Constants.PACKAGE_ONE_YEAR;
                break;
        }
        // Kept in a field so cancelCalls can cancel it.
        subscribePurchaseWrapperCall = ApiClient.getClient().subscribe(purchase.getOriginalJson(), deviceId, userId, null, "UL", maxDays);
        subscribePurchaseWrapperCall.enqueue(new Callback<SubscribePurchaseWrapper>() {
            @Override
            public void onResponse(Call<SubscribePurchaseWrapper> call, Response<SubscribePurchaseWrapper> response) {
                SubscribePurchaseWrapper subscribePurchaseWrapper = response.body();
                // Success needs a body whose status code equals 0; a missing body or any other
                // code shows the payment failure dialog and keeps the local row.
                if (subscribePurchaseWrapper != null && subscribePurchaseWrapper.getStatus().getCode() != null && subscribePurchaseWrapper.getStatus().getCode().equals(0)) {
                    clearSubscription(purchase.getOrderId());
                    // Pops back, leaving the screen the purchase was made from.
                    MainActivity.this.onBackPressed();
                } else {
                    showSimpleDialog(getString(R.string.payment_failure));
                }
            }

            @Override
            public void onFailure(Call<SubscribePurchaseWrapper> call, Throwable throwable) {
                throwable.printStackTrace();
                // Calls canceled by cancelCalls are not logged. Parse failures are logged with the
                // last JSON seen by LoggingInterceptor, and other failures are logged as network
                // errors; no dialog is shown.
                if (!call.isCanceled()) {
                    if (throwable instanceof IllegalStateException || throwable instanceof JsonSyntaxException) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, throwable);
                    } else {
                        Utils.logNetworkError(call.request().url().toString());
                    }
                }
            }
        });
    }

    public void showSimpleDialog(String message) {
        SimpleAlertDialog.newInstance(
                getString(R.string.purchase_result),
                message
        ).show(getSupportFragmentManager(), "SimpleAlertDialog");
    }

    public void saveSubscription(String value) {
        // Adds one row per call, holding the purchase JSON unchanged.
        SubscriptionTable subscriptionTable = new SubscriptionTable();
        subscriptionTable.setSubscriptionData(value);
        daoSession.getSubscriptionTableDao().insert(subscriptionTable);
    }

    public void refreshGraph() {
        // Does nothing unless the dashboard is the fragment shown.
        if (getCurrentFragment() instanceof GraphFragment) {
            ((GraphFragment) getCurrentFragment()).refreshGraph();
        }
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public void clearSubscription(String orderId) {
        // Parses every stored row as a PurchaseWrapper and deletes each one whose order id
        // matches, so duplicates go too; rows with a null order id are kept.
        List<SubscriptionTable> subscriptionTableList = daoSession.getSubscriptionTableDao().loadAll();
        for (SubscriptionTable subscriptionTable : subscriptionTableList) {
            PurchaseWrapper purchaseWrapper = new Gson().fromJson(subscriptionTable.getSubscriptionData(), PurchaseWrapper.class);
            if (purchaseWrapper.getOrderId() != null && purchaseWrapper.getOrderId().equals(orderId)) {
                daoSession.delete(subscriptionTable);
                Log.d(TAG, "delete table");
            }
        }
    }

    public void selectItem(int position) {
        Log.v(TAG, "selectItem position = " + position);
        // Set before the switch, so an index with no case still becomes current.
        currentPosition = position;
        Fragment fragment = null;
        // MENU_SUPPORT has no case and yields no fragment; the drawer listener sends that row to
        // openWatsApp instead.
        switch (position) {
            case MENU_DASHBOARD:
                fragment = GraphFragment.newInstance();
                break;
            case MENU_SETTINGS:
                fragment = SettingsFragment.newInstance();
                break;
            case MENU_SUBSCRIPTION:
                fragment = PlansFragment.newInstance();
                break;
            case MENU_TERMS: {
                // Uses the drawer title for this row as the web screen title.
                fragment = WebFragment.newInstance(mNavigationDrawerItemTitles[position], "https://api.vendor.example/portableapi/terms.html");
                break;
            }
            case MENU_PRIVACY_POLICY: {
                fragment = PrivacyPolicyFragment.newInstance();
                break;
            }
        }
        if (fragment != null) {
            replaceFragment(fragment, position, true);
        }
    }

    private void openWatsApp() {
        // Restores the check mark on the previous row, because support opens outside this
        // activity.
        mDrawerList.setItemChecked(currentPosition, true);
        mDrawerList.setSelection(currentPosition);
        mDrawerLayout.closeDrawer(mDrawerList);
        // Keeps onStop from sending the user home while the other app opens.
        disableGC();
        MessengerUtil.getInstance().openWatsApp(this, "15550100100");
    }

    public void goToPlayMarket() {
        disableGC();
        final String appPackageName = getPackageName();
        // Tries the store app's own scheme first; if no activity handles it, the listing opens as
        // a web page.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public String getUserNumber() {
        return userId;
    }

    public void replaceFragment(Fragment fragment, int position, boolean addToBackStack) {
        // Skipped while finishing, where a commit would have no screen to show.
        if (isFinishing()) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        // Allows a commit after state was saved, for example from a network callback; such a
        // transaction can be lost on restore.
        ft.commitAllowingStateLoss();
        // update selected item and title, then close the drawer
        mDrawerList.setItemChecked(position, true);
        // position must be a valid index into the titles array, or the title lookup throws.
        mDrawerList.setSelection(position);
        setTitle(mNavigationDrawerItemTitles[position]);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Requires setupToolbar to have installed the action bar first.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon with the drawer state restored during creation.
        mDrawerToggle.syncState();
    }

    void setupToolbar() {
        // Must run before setupDrawerToggle, which ties the toggle to this toolbar.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    void setupDrawerToggle() {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name);
        //This is necessary to change the icon of the Drawer Toggle upon state change.
        mDrawerToggle.syncState();
    }

    /**
     * Routes every drawer row except support to selectItem.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            Log.d(TAG, "onItemClick " + position);
            if (position != MENU_SUPPORT) {
                selectItem(position);
            } else {
                openWatsApp();
            }
        }
    }

    public void showProgressDialogMessageBottom(String message) {
        // Shows the full-screen progress_blocker view; dismissDialog hides it.
        progressBlocker.setVisibility(View.VISIBLE);
    }

    public void showProgressDialogMessageBottom() {
        showProgressDialogMessageBottom(getString(R.string.loading));
    }

    public void dismissDialog() {
        try {
            if (progressBlocker != null) {
                progressBlocker.setVisibility(View.GONE);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showNetworkErrorDialog() {
        // Pressing OK also finishes the activity.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.alert));
        dialog.setMessage(getString(R.string.network_error));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                (dialog1, which) -> {
                    dialog1.dismiss();
                    finish();
                });
        dialog.show();
    }

    @Override
    public void onBackStackChanged() {
        // Restores the title of whichever fragment is now on top after a pop; RedeemFragment
        // shares the subscription title, and other fragment types leave the title unchanged.
        Fragment fragment = getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        if (fragment instanceof GraphFragment) {
            setTitle(mNavigationDrawerItemTitles[MENU_DASHBOARD]);
        } else if (fragment instanceof SettingsFragment) {
            setTitle(mNavigationDrawerItemTitles[MENU_SETTINGS]);
        } else if (fragment instanceof PlansFragment) {
            setTitle(mNavigationDrawerItemTitles[MENU_SUBSCRIPTION]);
        } else if (fragment instanceof WebFragment) {
            setTitle(((WebFragment) fragment).getScreenTitle());
        } else if (fragment instanceof RedeemFragment) {
            setTitle(mNavigationDrawerItemTitles[MENU_SUBSCRIPTION]);
        }
    }

    @Override
    public void onBackPressed() {
        // Counts and pops entries of getFragmentManager(); when it reports none, default back
        // handling runs.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    private void enableGC() {
        isGCEnabled = true;
    }

    private void disableGC() {
        isGCEnabled = false;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // With the flag set, stopping requests a GC and launches the home screen. Paths that call
        // disableGC skip this until the next onResume.
        if (isGCEnabled) {
            Runtime.getRuntime().gc();
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            Log.d(TAG, "onStop");
        }
    }

    public void cancelCalls() {
        // Either call may be null if no sync or purchase was started.
        if (syncUserCall != null) {
            syncUserCall.cancel();
        }
        if (subscribePurchaseWrapperCall != null) {
            subscribePurchaseWrapperCall.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Closes the database before billing and the VPN binding are released.
        closeDb();
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        if (vpnManager != null) {
            vpnManager.simpleUnbind();
        }
        // Location updates asked for by a sync that got no fix yet.
        if (locManager != null) {
            locManager.removeUpdates(locListener);
        }
        cancelCalls();
    }

    public void closeDb() {
        // Closes the database and clears cached entities from the session; the helper reference is
        // dropped.
        if (db != null) {
            db.close();
        }
        if (daoSession != null) {
            daoSession.clear();
        }
        helper = null;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a granted VPN permission result is forwarded, to the VpnStateFragment nested in the
        // dashboard's child manager; if the dashboard is not shown, the result is dropped.
        if (requestCode == VpnManager.VPN_REQUEST_CODE && resultCode == RESULT_OK) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment instanceof GraphFragment) {
                Fragment fragmentChild = fragment.getChildFragmentManager().findFragmentById(R.id.vpn_state_frag);
                if (fragmentChild instanceof VpnStateFragment) {
                    fragmentChild.onActivityResult(requestCode, resultCode, intent);
                }
            }
        }
    }

    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    /**
     * Acts once: the first non-null fix unregisters it, geocodes and starts the sync.
     */
    class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Log.d(TAG, "onLocationChanged ");
                locManager.removeUpdates(locListener);
                // The coordinates are only printed to standard output.
                String Text = "Longitude: " + location.getLongitude();
                Text += "\n";

                Text += "Latitude: " + location.getLatitude();
                Text += "\n";

                Text += "Altitiude: " + location.getAltitude();
                Text += "\n";

                Text += "Accuracy: " + location.getAccuracy();
                Text += "\n";

                Text += "Time: " + location.getTime();

                System.out.println(Text);

                Geocoder geocoder;
                // Uses the application context, so the worker thread holds no reference to the
                // activity.
                geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

                // The geocoder may ask the network, so it runs off the main thread.
                new Thread(() -> {
                    List<Address> addresses = null;
                    try {
                        // only the best match is needed
                        addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // An empty or failed lookup skips the sync and leaves the version unstored, so
                    // the next launch tries again.
                    if (addresses != null && !addresses.isEmpty() && addresses.size() > 0) {
                        System.out.println("CITY :: " + addresses.get(0).getLocality());
                        System.out.println("COUNTRY :: " + addresses.get(0).getCountryName());
                        System.out.println("COUNTRY_CODE :: " + addresses.get(0).getCountryCode());

                        // commit writes synchronously, so syncUserAPI below reads these values
                        // back.
                        sp.edit().putString("<CITY>", addresses.get(0).getLocality()).commit();
                        sp.edit().putString("<COUNTRY>", addresses.get(0).getCountryName()).commit();
                        sp.edit().putString("<COUNTRY_CODE>", addresses.get(0).getCountryCode()).commit();

                        // Runs on the worker thread; it only enqueues the call.
                        syncUserAPI();
                    }
                }).start();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    private void syncUserAPI() {
        // The version is stored before the request, so reaching this point alone marks the version
        // as synced, whatever the response.
        sp.edit().putInt("last_version_number_izone", currentVersion).apply();
        // Values never stored fall back to "N/A".
        String city = sp.getString("<CITY>", "N/A");
        String country = sp.getString("<COUNTRY>", "N/A");
        String country_code = sp.getString("<COUNTRY_CODE>", "N/A");
        String deviceCarrier = sp.getString("carier", "N/A");
        // Whole seconds since the epoch; for example 5999 ms becomes 5.
        long clientAppTimeNow = System.currentTimeMillis() / 1000L;

        System.out.println("cityy :" + city);
        System.out.println("countryy  :" + country);
        System.out.println("countryy code  :" + country_code);

        String Number = sp.getString("Number", "");
        System.out.println("ThanksActivity Number :" + Number);
        System.out.println("ThanksActivity udid :" + deviceId);

        String clientTime = Long.toString(clientAppTimeNow);

        // The last argument joins the release string, the word API and the SDK number.
        syncUserCall = ApiClient.getClient().syncUser("YOUR_API_KEY", Number, deviceId, country_code, city, deviceCarrier, clientTime, "DeviceOS", String.format("%s API %s", Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
        // The response body is ignored; failures are logged the same way as purchase failures.
        syncUserCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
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
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult");
        // Only the first result is checked, which is coarse location, the first permission
        // requested.
        if (requestCode == REQUEST_PERMISSION_LOCATION) {

            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.d(TAG, "PERMISSION_GRANTED");
                startGetLocation();

            } else {

                Log.d(TAG, "PERMISSION_DENIED");
            }
        }
    }

    public void startGetLocation() {
        // Prefers GPS; the network provider is used only when GPS is disabled. With neither
        // enabled, nothing is requested and the sync waits for a later launch.
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        gps_enabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps_enabled && !network_enabled) {
            System.out.println("Sorry, location is not determined. Please enable location providers");
        }
        if (gps_enabled) {
            Log.d(TAG, "gps_enabled");
            // Either fine or coarse permission is enough to register; 0 ms and 0 m ask for the
            // first fix as soon as possible.
            if (((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
                Log.d(TAG, "gps_enabled");
                locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);
            }

        } else if (network_enabled) {
            Log.d(TAG, "network_enabled");
            if (((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
                locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locListener);
            }

        }
    }

    private boolean mayRequestLocation() {
        // Before Android M, permissions are granted at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Both permissions are needed to skip the request.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        Log.d(TAG, "start request permission");
        // Both branches send the same request; returning false tells onCreate to wait for
        // onRequestPermissionsResult.
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Log.d(TAG, "shouldShowRequestPermissionRationale");
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
        } else {
            Log.d(TAG, "requestPermissions");
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
        }
        return false;
    }

    public boolean isSubscriptionWasInactive() {
        return subscriptionWasInactive;
    }

    public void setSubscriptionWasInactive(Boolean subscriptionWasInactive) {
        this.subscriptionWasInactive = subscriptionWasInactive;
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "onTrimMemory " + level);
        // Determine which lifecycle or system event was raised.
        switch (level) {

            /*
               The user interface has moved to the background.
            */
            case TRIM_MEMORY_UI_HIDDEN:
                Log.d(TAG, "TRIM_MEMORY_UI_HIDDEN");
                break;

            /*
               The device is running low on memory while the app is running.
            */
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
                Log.d(TAG, "TRIM_MEMORY_RUNNING_LOW");
                break;

            case TRIM_MEMORY_COMPLETE:
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
                Log.d(TAG, "TRIM_MEMORY_COMPLETE");
                break;
        }
    }

    public void connectVpn() {
        Log.d(TAG, "connect");
        try {
            // The callback connects and then starts MyVpnListenerService only if connect threw
            // nothing; each failure type shows its own toast.
            vpnManager.downloadProfileIfNeed(() -> {
                try {
                    vpnManager.connect();
                    startService(new Intent(this, MyVpnListenerService.class));
                } catch (NoInternetConnectionException e) {
                    Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (ProfileNotFoundException e) {
                    Log.v(TAG, "ProfileNotFoundException");
                    // Starts one profile download with an empty callback. The flag is set only
                    // after downloadProfile returns, so a no-connection failure leaves it false
                    // for the next attempt; the toast shows either way.
                    if (!isTryingDownloadCertificate) {
                        Log.v(TAG, "!isTryingDownloadCertificate");
                        try {
                            vpnManager.downloadProfile(() -> {

                            });
                            isTryingDownloadCertificate = true;
                        } catch (NoInternetConnectionException noInternetConnectionException) {
                            noInternetConnectionException.printStackTrace();
                        }
                    }
                    Toast.makeText(this, R.string.no_profile, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (NoPermissionException e) {
                    Toast.makeText(this, R.string.no_permission, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            });
        } catch (NoInternetConnectionException e) {
            e.printStackTrace();
        }
    }

    public void logout() {
        // Disconnects first and turns off the onStop home jump, because finish() follows.
        disconnectVpn();
        disableGC();
        sp.edit().putBoolean("IS_LOGGED_IN", false).apply();
        Intent intent = new Intent(this, SplashActivity.class);
        // CLEAR_TASK with NEW_TASK empties the task, leaving SplashActivity as its only activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

}
