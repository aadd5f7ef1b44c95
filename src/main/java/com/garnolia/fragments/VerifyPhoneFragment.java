/*
 * Runs the phone sign-in step: it checks the number typed into the inherited mPhoneEdit field,
 * then requests a verification code and opens the code-entry screen. send asks the API to check
 * the number. On status 200, updateUIPhoneCheck stores the number under VisibleNumber and Number
 * and calls getAuthCode, which stores the returned string under _Code and calls sendCode. sendCode
 * generates a random code, saves it under CODE and asks the API to send it by SMS, after which
 * updateUISendCode moves on unless the reply shows failure. Each step starts only from the
 * callback of the step before it, and onDetach cancels any pending call.
 */
package com.garnolia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.garnolia.ActivateActivity;
import com.garnolia.MainActivity;
import com.garnolia.R;
import com.garnolia.api.ApiClient;
import com.garnolia.api.LoggingInterceptor;
import com.garnolia.api.models.SendCode;
import com.garnolia.api.models.SimpleStatus;
import com.garnolia.utils.Constants;
import com.garnolia.utils.Log;
import com.garnolia.utils.Utils;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Builds on BaseFlagFragment, whose mPhoneEdit field and validate and initCodes methods this class
 * uses.
 */
public class VerifyPhoneFragment extends BaseFlagFragment {

    public static final String EXTRA_NUMBER = "extra_number";

    private static final String TAG = "VerifyPhoneFragment";


    /**
     * Filled from the SMS reply in sendCode; updateUISendCode treats a "true" status or a
     * non-empty sid as success.
     */
    String statusStr = "";
    String sidStr = "";
    String deviceId;
    /**
     * The digits-only number set by updateUIPhoneCheck; it is empty until that method runs.
     */
    String userId = "";

    SharedPreferences sp;
    /**
     * Set in onAttach, which requires the host activity to be an ActivateActivity, and cleared in
     * onDetach.
     */
    ActivateActivity activateActivity;
    MainActivity mainActivity;
    String finalNumber;

    /**
     * Stays null when the check reply has no body, and updateUIPhoneCheck treats that as an
     * invalid number.
     */
    String statusStrPhone;
    Call<SendCode> sendCodeCall;
    Call<SimpleStatus> simpleStatusCall;


    public static VerifyPhoneFragment newInstance(String finalNumber) {
        VerifyPhoneFragment fragment = new VerifyPhoneFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_NUMBER, finalNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens the same "iZoneApp" preference file as the settings screen, so DEVICE_ID and
        // Number are shared between the two.
        sp = getActivity().getSharedPreferences("iZoneApp", Context.MODE_PRIVATE);
        deviceId = sp.getString("DEVICE_ID", "");

        Bundle args = getArguments();
        if (args != null) {
            finalNumber = args.getString(EXTRA_NUMBER);
        }

        privacyPolicyFragment = new PrivacyPolicyFragment();
    }

    private PrivacyPolicyFragment privacyPolicyFragment;
    private TextView privacyPolicyButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_verify_phone, container, false);

        initUI(rootView);
        // On a first creation userId is still empty, so Number is cleared until updateUIPhoneCheck
        // stores a checked number.
        sp.edit().putString("Number", userId).apply();

        privacyPolicyButton = rootView.findViewById(R.id.btn_privacy_policy);

        privacyPolicyButton.setOnClickListener(view -> activateActivity.navigateToFragment(privacyPolicyFragment, true));

        if (finalNumber != null) {
            Toast.makeText(getActivity().getApplication(), R.string.enter_number, Toast.LENGTH_SHORT).show();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initCodes receives the activity, which is available by this stage of the lifecycle.
        initCodes(getActivity());
    }

    @Override
    public void send() {

        // The progress dialog is shown first; every path out of the check dismisses it: the
        // empty-field branch here, updateUIPhoneCheck, or onFailure.
        activateActivity.showProgressDialogMessageBottom(getString(R.string.progress_dialog_message_activate));

        Utils.hideKeyboard(mPhoneEdit);

        mPhoneEdit.setError(null);

        validate();

        // An empty field stops here with an alert and makes no API call.
        if (mPhoneEdit.length() == 0 || mPhoneEdit.getText().toString().matches("")) {
            activateActivity.dismissDialog();
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.alert));
            alertDialog.setMessage(getString(R.string.enter_valid_number));

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                    (dialog, which) -> dialog.dismiss());

            alertDialog.show();
        } else {
            // Whitespace and dashes are removed before the check; for example, "+1 555-0100"
            // becomes "+15550100".
            String editFin = mPhoneEdit.getText().toString().replaceAll("\\s", "").replaceAll("-", "");
            System.out.println(":123321:  " + mPhoneEdit.getText().toString());

            checkNumValidity(editFin);
        }
    }


    public void updateUIPhoneCheck() {
        activateActivity.dismissDialog();

        // The status must be the string "200"; a null status from a reply without a body fails
        // this test.
        if ("200".equalsIgnoreCase(statusStrPhone)) {
            String storePhone = String.valueOf(mPhoneEdit.getText()).replaceAll("\\s", "").replaceAll("-", "").replaceAll("\\s+", "");
            System.out.println("A Stored phone no: " + storePhone);
            sp.edit().putString("VisibleNumber", storePhone).apply();
            // Number is stored without the plus sign, so "+15550100" becomes "15550100", while
            // VisibleNumber keeps the plus.
            userId = storePhone.replace(" ", "").replace("-", "").replace("+", "");
            sp.edit().putString("Number", userId).apply();

            getAuthCode();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.alert));
            alertDialog.setMessage(getString(R.string.enter_valid_number));

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                    (dialog, which) -> dialog.dismiss());

            alertDialog.show();
        }

    }

    public void checkNumValidity(String number) {

        simpleStatusCall = ApiClient.getClient().checkNumValidity(number);
        simpleStatusCall.enqueue(new Callback<SimpleStatus>() {
            @Override
            public void onResponse(@NonNull Call<SimpleStatus> call, @NonNull Response<SimpleStatus> response) {
                SimpleStatus simpleStatus = response.body();
                if (simpleStatus != null) {
                    statusStrPhone = simpleStatus.getStatus();
                }

                // Runs even when the reply has no body, so the dialog is still dismissed and the
                // invalid-number alert is shown.
                updateUIPhoneCheck();
            }

            @Override
            public void onFailure(@NonNull Call<SimpleStatus> call, @NonNull Throwable t) {
                t.printStackTrace();
                Log.v(TAG, "checkNumValidity onFailure");
                if (!call.isCanceled()) {
                    activateActivity.dismissDialog();
                    if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    } else {
                        Utils.logNetworkError(call.request().url().toString());
                    }
                    // Shown only for failures that were not caused by cancellation.
                    activateActivity.showNetworkErrorDialog();
                }
            }
        });
    }

    Call<String> authCall;

    /**
     * sendCode runs after either outcome unless the call was cancelled. A null body passed to
     * putString removes _Code, so sendCode then reads an empty string.
     */
    public void getAuthCode() {
        authCall = ApiClient.getClient().getAuthCode();
        authCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                sp.edit().putString("_Code", response.body()).apply();
                sendCode();
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                t.printStackTrace();
                if (!call.isCanceled()) {
                    if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    } else {
                        Utils.logNetworkError(call.request().url().toString());
                    }

                    sendCode();
                }
            }
        });

    }

    /**
     * Moves on when the status is "true", or else when a sid was returned; only when both are
     * missing does it show the error alert. After a failed request both fields keep their earlier
     * values, which start empty.
     */
    public void updateUISendCode() {
        if (!statusStr.equalsIgnoreCase("true")) {
            if (sidStr == null || sidStr.equalsIgnoreCase("")) {
                customAlert(getString(R.string.errorSendCode));
                return;
            }
        }
        navigateToEnterCodeFragment();
    }

    private void navigateToEnterCodeFragment() {
        activateActivity.navigateToFragment(EnterCodeFragment.newInstance(), true);
    }

    public void sendCode() {
        // The code is generated and stored before the test-account check; for the test account it
        // is the fixed test code.
        String code = randomUniqueNumberGenerator(userId);

        // The test account skips the SMS request and goes straight to code entry.
        if (userId.equals(Constants.TEST_ACCOUNT)) {
            navigateToEnterCodeFragment();
        } else {
            // The value stored by getAuthCode, or empty when it stored nothing.
            String tempCode = sp.getString("_Code", "");

            System.out.println("N:1: " + userId);

            sendCodeCall = ApiClient.getClient().sendCode(userId, code, tempCode);
            sendCodeCall.enqueue(new Callback<SendCode>() {
                @Override
                public void onResponse(@NonNull Call<SendCode> call, @NonNull Response<SendCode> response) {
                    SendCode sendCode = response.body();
                    if (sendCode != null) {
                        SendCode.iZoneCloud iZoneCloud = sendCode.getiZoneCloud();
                        SendCode.iZoneCloud.Sms sms = iZoneCloud.getSms();
                        statusStr = sms.getStatus();
                        System.out.println("status :" + statusStr);
                        sidStr = sms.getSid();
                        sp.edit().putString("sidStr", sidStr).apply();

                        updateUISendCode();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<SendCode> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    if (!call.isCanceled()) {
                        if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                            Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                        } else {
                            Utils.logNetworkError(call.request().url().toString());
                        }

                        updateUISendCode();
                    }
                }
            });
        }
    }


    public void customAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.alert));
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok),
                        (dialog, id) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Returns the code and also saves it under CODE.
     */
    private String randomUniqueNumberGenerator(String id) {
        Log.v(TAG, "randomUniqueNumberGenerator phoneNumber = " + id);

        String code;
        // The test number always gets a fixed code
        if (id.equals(Constants.TEST_ACCOUNT)) {
            code = Constants.TEST_SMS_CODE;
        } else {
            Random rng = new SecureRandom();

            // The set only ever holds one value, so the outer loop runs once, and the inner add
            // succeeds at once because the set starts empty.
            Set<Integer> generated = new HashSet<>(0);
            while (generated.size() < 1) {
                // As we're adding to a set, this will automatically do a containment check
                while (!generated.add(rng.nextInt(1000000))) {

                }
            }
            // A one-element set prints as "[n]"; stripping the brackets leaves the number without
            // leading zeros, so 4821 gives "4821" and the code is 1 to 6 digits long.
            code = generated.toString().replaceAll("\\[", "").replaceAll("\\]", "");
        }

        // commit writes synchronously, unlike the apply calls elsewhere, so CODE is saved before
        // the code is returned.
        sp.edit().putString("CODE", code).commit();

        return code;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activateActivity = (ActivateActivity) context;
    }

    /**
     * Each call may be null if that step was never reached; cancelled calls reach onFailure, whose
     * isCanceled checks skip dialogs, logging and the next step.
     */
    public void cancelCalls() {
        if (authCall != null) {
            authCall.cancel();
        }

        if (sendCodeCall != null) {
            sendCodeCall.cancel();
        }

        if (simpleStatusCall != null) {
            simpleStatusCall.cancel();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The calls cancelled below leave the progress blocker to this screen.
        activateActivity.dismissDialog();
        // Cleared before cancelCalls, whose cancelled callbacks check isCanceled before they touch
        // the activity.
        activateActivity = null;
        cancelCalls();
    }
}
