/*
 * Compares the code the user types with one kept in shared preferences and, on a match, runs a
 * chain of server calls that validates the number, finds or creates the user account, registers
 * this device and then opens ThanksActivity. Each step is enqueued from the previous step's
 * response callback, so the order is fixed: checkNumValidity, checkUserAccount, getUser or
 * addUser, then setPortableDevice or addPortableDevice. A one-minute timer started with the view
 * asks for the SMS delivery status and, if it is known and not delivered, fetches an auth code and
 * calls sendCode again. All callbacks share the preferences object, the user and device ids and
 * the host activity, and each pending call is kept in a field so it can be cancelled when the
 * fragment goes away.
 */
package com.garnolia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garnolia.ActivateActivity;
import com.garnolia.R;
import com.garnolia.ThanksActivity;
import com.garnolia.api.ApiClient;
import com.garnolia.api.LoggingInterceptor;
import com.garnolia.api.models.AddDevice;
import com.garnolia.api.models.CheckDevice;
import com.garnolia.api.models.CheckExistingUser;
import com.garnolia.api.models.GetSmsStatus;
import com.garnolia.api.models.GetUser;
import com.garnolia.api.models.SendCode;
import com.garnolia.api.models.SimpleStatus;
import com.garnolia.db.GetDeviceTable;
import com.garnolia.utils.Constants;
import com.garnolia.utils.Log;
import com.garnolia.utils.Utils;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EnterCodeFragment extends Fragment {

    private static final String TAG = "EnterCodeFragment";
    /**
     * Set in onAttach and cleared in onDetach; supplies navigation, the progress dialog and the
     * database session.
     */
    ActivateActivity activateActivity;

    SharedPreferences sp;
    Button actBtn;
    CountDownTimer countDownTimer;

    /**
     * Each pending call is kept so it can be cancelled later; calling the same method again
     * overwrites its field with the newer call.
     */
    Call<String> authCall;
    Call<SendCode> sendCodeCall;
    private Call<SimpleStatus> simpleStatusCall;
    Call<CheckExistingUser> checkExistingUserCall;
    Call<GetUser> getUserCall;
    Call<GetUser> addUserCall;
    Call<AddDevice> addDeviceCall;
    Call<AddDevice> setDeviceCall;
    Call<GetSmsStatus> getSmsStatusCall;

    /**
     * userId is the saved phone number and deviceId the saved device id; both are read once in
     * initView and are empty strings when not saved.
     */
    String userId, deviceId;

    public static EnterCodeFragment newInstance() {
        return new EnterCodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_code, container, false);
        initView(view);

        return view;
    }

    private void initView(View view) {
        sp = getActivity().getSharedPreferences("iZoneApp", Context.MODE_PRIVATE);
        userId = sp.getString("Number", "");
        deviceId = sp.getString("DEVICE_ID", "");

        TextView noSmsTxtView = view.findViewById(R.id.noSmsTxtView);
        // Returns to number entry with the current number passed along, keeping this screen on the
        // back stack.
        noSmsTxtView.setOnClickListener(v-> activateActivity.navigateToFragment(VerifyPhoneFragment.newInstance(userId), true));

        actBtn = view.findViewById(R.id.verify_btn);
        actBtn.setOnClickListener(v->{
            // The input is compared, ignoring case, with the saved code; with no saved code the
            // expected value is the word DEFAULT.
            if (sp.getString("CODE", "DEFAULT").equalsIgnoreCase(((EditText)view.findViewById(R.id.editText)).getText().toString())) {
                System.out.println("MATCHED");
                // A match only starts the server chain; moving to ThanksActivity waits for the
                // device step to succeed.
                checkNumber();
            } else {
                System.out.println("NOT MATCHED");
                Toast toast = Toast.makeText(getActivity(), "message", Toast.LENGTH_LONG);
                toast.setText("Attention Please! Wrong code entered / Wait for SMS / Make sure your mobile number is correct ! / Retry");
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

        // Fires once after one minute; onTick does nothing, so the timer only delays the delivery
        // check.
        countDownTimer = new CountDownTimer(Constants.ONE_MINUTE, Constants.ONE_SECOND) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                checkSMSStatus();
            }
        }.start();
    }

    public void checkSMSStatus() {
        Log.v(TAG, "checkSMSStatus userId = " + userId);
        // The test account skips the delivery check, so no resend happens for it.
        if (userId.equals(Constants.TEST_ACCOUNT)) {
            return;
        }

        // The message id saved by the last successful sendCode; before any send this is the word
        // Default.
        String sid = sp.getString("sidStr", "Default");
        getSmsStatusCall = ApiClient.getClient().getSmsStatus("SMS_SERVICE_ACCOUNT_ID", sid);
        getSmsStatusCall.enqueue(new Callback<GetSmsStatus>() {
            @Override
            public void onResponse(@NonNull Call<GetSmsStatus> call, @NonNull Response<GetSmsStatus> response) {
                GetSmsStatus smsStatus = response.body();
                // An error status comes with no body, and so with no status.
                String status = smsStatus != null ? smsStatus.getSms().getStatus() : null;
                // A delivered message or a missing status ends the check; any other status starts
                // getAuthCode and then a new send.
                if (status != null && !status.equalsIgnoreCase("delivered")) {
                    getAuthCode();
                }
            }

            @Override
            public void onFailure(@NonNull Call<GetSmsStatus> call, @NonNull Throwable t) {
                t.printStackTrace();
                // Calls cancelled by onDetach also end here, and are not logged.
                if (!call.isCanceled()) {
                    // Gson reports malformed or wrongly shaped JSON as JsonSyntaxException or
                    // IllegalStateException, so these are logged with the last raw JSON; any other
                    // throwable is logged as a network error.
                    if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    } else {
                        Utils.logNetworkError(call.request().url().toString());
                    }
                }
            }
        });
    }

    public void getAuthCode() {
        authCall = ApiClient.getClient().getAuthCode();
        authCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // SharedPreferences treats putString with null as a removal, so a null body clears
                // _Code and sendCode then reads an empty temporary code.
                sp.edit().putString("_Code", response.body()).apply();
                sendCode();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
                if (!call.isCanceled()) {
                    if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    } else {
                        Utils.logNetworkError(call.request().url().toString());
                    }
                    // A failed fetch still sends, using whatever temporary code is already stored,
                    // unless the call was cancelled.
                    sendCode();
                }
            }

        });
    }

    public void sendCode() {
        // Both values come from preferences rather than parameters, so getAuthCode must have
        // stored _Code before this runs.
        String code = sp.getString("CODE", "DEFAULT");
        String tempCode = sp.getString("_Code", "");
        System.out.println("N:1: " + userId);
        sendCodeCall = ApiClient.getClient().sendCode(userId, code, tempCode);
        sendCodeCall.enqueue(new Callback<SendCode>() {

            @Override
            public void onResponse(Call<SendCode> call, Response<SendCode> response) {
                SendCode sendCode = response.body();

                if (sendCode != null) {
                    // The new message id replaces sidStr, which the next delivery check queries.
                    String sid = sendCode.getiZoneCloud().getSms().getSid();
                    sp.edit().putString("sidStr", sid).apply();
                }

            }

            @Override
            public void onFailure(Call<SendCode> call, Throwable t) {
                t.printStackTrace();
                if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                    Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                } else {
                    Utils.logNetworkError(call.request().url().toString());
                }
            }
        });
    }

    public void checkNumber() {
        // The progress dialog stays up through the whole chain; each branch that ends the chain
        // without moving on dismisses it.
        activateActivity.showProgressDialogMessageBottom();
        simpleStatusCall = ApiClient.getClient().checkNumValidity(userId);
        simpleStatusCall.enqueue(new Callback<SimpleStatus>() {
            @Override
            public void onResponse(Call<SimpleStatus> call, Response<SimpleStatus> response) {
                SimpleStatus simpleStatus = response.body();
                // Country and carrier are saved only for status 200; addPortableDevice reads them
                // later and falls back to empty strings.
                if (simpleStatus != null && simpleStatus.getStatus().equalsIgnoreCase("200")) {
                    String country = simpleStatus.getCountry();
                    String carrier = simpleStatus.getCarrier();
                    sp.edit().putString("countri", country).apply();
                    sp.edit().putString("carier", carrier).apply();
                }

                try {
                    // The account check runs whether or not validation succeeded, including on an
                    // error response with no body.
                    checkExistingUser();
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<SimpleStatus> call, Throwable e) {
                e.printStackTrace();
                if (!call.isCanceled()) {
                    // Only real failures dismiss the dialog here; for a cancelled call that is
                    // left to onDestroy.
                    activateActivity.dismissDialog();
                    if (e instanceof IllegalStateException || e instanceof JsonSyntaxException) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, e);
                    } else {
                        Utils.logNetworkError(call.request().url().toString());
                    }
                }
            }
        });
    }

    private void checkExistingUser() throws IOException, JSONException {
        checkExistingUserCall = ApiClient.getClient().checkUserAccount(userId);
        checkExistingUserCall.enqueue(new Callback<CheckExistingUser>() {
            @Override
            public void onResponse(Call<CheckExistingUser> call, Response<CheckExistingUser> response) {
                CheckExistingUser users = response.body();

                if (users != null) {
                    // The status name picks the branch: unknownUser creates the account,
                    // validUserAccount loads it, and any other name stops the chain.
                    String status = users.getStatus().getName();

                    if (status.equalsIgnoreCase("unknownUser")) {
                        System.out.println("unknownUser");
                        addUser();
                    } else if (status.equalsIgnoreCase("validUserAccount")) {
                        System.out.println("validUserAccount");
                        try {
                            getUser();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        activateActivity.dismissDialog();
                    }
                } else {
                    // An empty body also ends the chain, so the dialog is dismissed.
                    activateActivity.dismissDialog();
                }
            }

            @Override
            public void onFailure(Call<CheckExistingUser> call, Throwable t) {
                t.printStackTrace();
                if (!call.isCanceled()) {
                    activateActivity.dismissDialog();
                    if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    } else {
                        Utils.logNetworkError(call.request().url().toString());
                    }
                }
            }
        });

    }

    private void getUser() throws IOException, JSONException {
        getUserCall = ApiClient.getClient().getUser(userId);
        getUserCall.enqueue(new Callback<GetUser>() {
            @Override
            public void onResponse(Call<GetUser> call, Response<GetUser> response) {
                GetUser getusers = response.body();

                if (getusers != null) {
                    boolean isDeviceUnknown = sp.getBoolean("pref_is_device_unknown", false);

                    // The device is rebound only when the number differs from temp_number and the
                    // device is not flagged unknown; otherwise a new device is added. For example
                    // temp_number 111, userId 222 and no flag lead to setPortableDevice.
                    if (!(sp.getString("temp_number", "").equals(userId)) && !isDeviceUnknown) {
                        setPortableDevice();
                    } else {
                        addPortableDevice();
                    }
                } else {
                    // An error response without a body stops the chain here.
                    activateActivity.dismissDialog();
                }
            }

            @Override
            public void onFailure(Call<GetUser> call, Throwable t) {
                t.printStackTrace();
                if (!call.isCanceled()) {
                    activateActivity.dismissDialog();
                    // Shown only for real failures, since cancelled calls skip this whole block.
                    Toast.makeText(activateActivity, R.string.check_connection, Toast.LENGTH_LONG).show();
                    if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    } else {
                        Utils.logNetworkError(call.request().url().toString());
                    }
                }
            }
        });
    }

    private void addUser() {
        // A new 20-character random password is made for the account; it is passed to the server
        // and not kept here.
        String rndPwd = Utils.getRandomString(20);
        addUserCall = ApiClient.getClient().addUser(userId, rndPwd);
        addUserCall.enqueue(new Callback<GetUser>() {
            @Override
            public void onResponse(Call<GetUser> call, Response<GetUser> response) {
                GetUser getusers = response.body();

                if (getusers != null) {
                    boolean isDeviceUnknown = sp.getBoolean("pref_is_device_unknown", false);

                    // Same device rule as after getUser: rebind for a changed, known device,
                    // otherwise add one.
                    if (!(sp.getString("temp_number", "").equals(userId)) && !isDeviceUnknown) {
                        setPortableDevice();
                    } else {
                        addPortableDevice();
                    }
                } else {
                    activateActivity.dismissDialog();
                }
            }

            @Override
            public void onFailure(Call<GetUser> call, Throwable t) {
                t.printStackTrace();
                if (!call.isCanceled()) {
                    activateActivity.dismissDialog();
                    Toast.makeText(activateActivity, R.string.check_connection, Toast.LENGTH_LONG).show();
                    if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    } else {
                        Utils.logNetworkError(call.request().url().toString());
                    }
                }
            }
        });
    }

    private void setPortableDevice() {
        setDeviceCall = ApiClient.getClient().setPortableDevice(userId, deviceId);
        setDeviceCall.enqueue(new Callback<AddDevice>() {
            @Override
            public void onResponse(Call<AddDevice> call, Response<AddDevice> response) {
                AddDevice addDevice = response.body();

                if (addDevice != null) {
                    System.out.println("Device set successfully.");
                    // The first stored device record is rewritten with its status name cleared and
                    // saved back; with no stored record nothing is saved and IS_FIRST_SESSION is
                    // not set.
                    List<GetDeviceTable> list = activateActivity.getDaoSession().getGetDeviceTableDao().loadAll();
                    if (list.size() > 0) {
                        String json = list.get(0).getJson();
                        CheckDevice checkDevice = new Gson().fromJson(json, CheckDevice.class);
                        checkDevice.getStatus().setName(null);
                        saveGetDevice(checkDevice);
                    }
                    // ThanksActivity opens only when the response has a body; either way the
                    // dialog is dismissed next.
                    Utils.startNewActivity(activateActivity, ThanksActivity.class);
                    System.out.println("FROMm  VerifyActivity.this,ThanksActivity.class");
                }
                activateActivity.dismissDialog();
            }

            @Override
            public void onFailure(Call<AddDevice> call, Throwable t) {
                t.printStackTrace();
                if (!call.isCanceled()) {
                    if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    } else {
                        Utils.logNetworkError(call.request().url().toString());
                    }
                    // Only real failures dismiss the dialog; for a cancelled device call that is
                    // left to onDestroy.
                    activateActivity.dismissDialog();
                }
            }
        });

    }

    private void addPortableDevice() {
        // osName becomes the OS release, then -iz, then the app version; release 13 with version
        // 2.1 gives 13-iz2.1.
        String osName = android.os.Build.VERSION.RELEASE;
        String model = android.os.Build.MODEL;
        // Lowercased, empty when checkNumber did not save a value.
        String country = sp.getString("countri", "").toLowerCase();
        String carrier = sp.getString("carier", "").toLowerCase();
        String appVersion = Utils.getAppVersion(getActivity());
        osName = osName + "-iz" + appVersion;

        String fcmToken = "cdn1.service.example";

        addDeviceCall = ApiClient.getClient().addPortableDevice(userId, deviceId, model, osName, carrier, country, fcmToken);
        addDeviceCall.enqueue(new Callback<AddDevice>() {
            @Override
            public void onResponse(@NonNull Call<AddDevice> call, @NonNull Response<AddDevice> response) {
                AddDevice addDevice = response.body();
                if (addDevice != null) {
                    System.out.println("Device added successfully.");
                    if (addDevice.getDevice() != null) {
                        String id = addDevice.getDevice().getId();
                        // The server's id for this device is saved only when the response carries
                        // a device object.
                        sp.edit().putString("serverDeviceId", id).apply();
                    }
                    // Same record rewrite as after setPortableDevice, run after the server id has
                    // been saved.
                    List<GetDeviceTable> list = activateActivity.getDaoSession().getGetDeviceTableDao().loadAll();
                    if (list.size() > 0) {
                        String json = list.get(0).getJson();
                        CheckDevice checkDevice = new Gson().fromJson(json, CheckDevice.class);
                        checkDevice.getStatus().setName(null);
                        saveGetDevice(checkDevice);
                    }
                    Utils.startNewActivity(activateActivity, ThanksActivity.class);
                    System.out.println("FROMm  VerifyActivity.this,ThanksActivity.class");
                }
                activateActivity.dismissDialog();
            }

            @Override
            public void onFailure(@NonNull Call<AddDevice> call, @NonNull Throwable t) {
                t.printStackTrace();
                if (!call.isCanceled()) {
                    if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    } else {
                        Utils.logNetworkError(call.request().url().toString());
                    }
                    // As for the rebind call, a cancelled add leaves the dialog for onDestroy.
                    activateActivity.dismissDialog();
                }
            }
        });
    }

    private void saveGetDevice(CheckDevice device) {
        // The table is cleared first, so afterwards it holds only this one record.
        activateActivity.getDaoSession().getGetDeviceTableDao().deleteAll();
        Gson gson = new Gson();
        String jsonForm = gson.toJson(device);
        GetDeviceTable table = new GetDeviceTable();
        table.setJson(jsonForm);
        activateActivity.getDaoSession().insert(table);

        // Reached only through the device steps, and only when a stored record existed.
        sp.edit().putBoolean("IS_FIRST_SESSION", true).apply();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activateActivity = (ActivateActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activateActivity = null;
        // Only the delivery-status call is cancelled here; the others are cancelled by cancelCalls
        // in onDestroy, which the framework runs before onDetach, while the host is still set.
        if (getSmsStatusCall != null) {
            getSmsStatusCall.cancel();
        }
    }

    /**
     * Cancels every stored call except the delivery-status one, which onDetach handles; a
     * cancelled call reports to onFailure, where most callbacks skip their work on isCanceled.
     */
    private void cancelCalls() {
        if (authCall != null) {
            authCall.cancel();
        }
        if (sendCodeCall != null) {
            sendCodeCall.cancel();
        }
        if (simpleStatusCall != null) {
            simpleStatusCall.cancel();
        }
        if (checkExistingUserCall != null) {
            checkExistingUserCall.cancel();
        }
        if (getUserCall != null) {
            getUserCall.cancel();
        }
        if (addUserCall != null) {
            addUserCall.cancel();
        }
        if (addDeviceCall != null) {
            addDeviceCall.cancel();
        }
        if (setDeviceCall != null) {
            setDeviceCall.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A view made again, on the way back from the back stack, starts its own timer.
        countDownTimer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling a timer that is already finished or cancelled has no effect, so stopping it
        // again here does no harm.
        countDownTimer.cancel();
        // Runs before the dismiss below so that no late callback acts on a screen that is closing.
        cancelCalls();
        // The cancelled calls leave the progress blocker to this screen.
        activateActivity.dismissDialog();
    }
}
