/*
 * Lets the user type a coupon code and redeem it with the server, using the user and device ids
 * stored in preferences. The redeem button and the keyboard Done action work only once the code
 * reaches 16 characters, and both lead to activateRedeemCoupon. That method shows a progress
 * dialog, sends the request and shows the server's status message in a SimpleAlertDialog. The
 * dialog reports back through onActivityResult with the returned state code as request code, so
 * confirming a successful redemption returns to the dashboard. onAttach and onDetach bound both
 * the activity reference and the pending request.
 */
package com.garnolia.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonSyntaxException;
import com.garnolia.MainActivity;
import com.garnolia.R;
import com.garnolia.api.ApiClient;
import com.garnolia.api.LoggingInterceptor;
import com.garnolia.api.models.RedeemCoupon;
import com.garnolia.fragments.dialogs.SimpleAlertDialog;
import com.garnolia.utils.Log;
import com.garnolia.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RedeemFragment extends Fragment {
    private static final String TAG = RedeemFragment.class.getSimpleName();

    MainActivity mainActivity;

    String deviceId, userId;

    // Ui
    EditText edtRedeemCode;
    Button btnRedeem;

    Call<RedeemCoupon> redeemCouponCall;

    /**
     * The state code the server returns for a successful redemption; onActivityResult also matches
     * it as the dialog's request code.
     */
    private static final Integer SUCCESS_REDEEM = 0;

    public static RedeemFragment newInstance() {
        return new RedeemFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_redeem, container, false);

        // Both ids are read each time the view is created and are empty strings when absent.
        SharedPreferences sp = getActivity().getSharedPreferences("iZoneApp", Context.MODE_PRIVATE);
        userId = sp.getString("Number", "");
        deviceId = sp.getString("DEVICE_ID", "");
        edtRedeemCode = view.findViewById(R.id.edtRedeemCode);
        btnRedeem = view.findViewById(R.id.btnRedeem);
        btnRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateRedeemCoupon();
            }
        });

        edtRedeemCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                Log.d(TAG, "actionId " + actionId);
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done submits only once at least 16 characters are entered; returning false
                    // otherwise leaves the action to the editor's default handling.
                    if (v.getText().length() >= 16) {
                        activateRedeemCoupon();
                        return true;
                    }
                }
                return false;
            }
        });

        edtRedeemCode.setSingleLine();
        edtRedeemCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit: at 16 or more characters the Done action and the button
                // are enabled, and deleting from 16 to 15 disables both again. Until the first
                // edit, the button keeps the state the layout gives it.
                if (editable.length() >= 16) {
                    edtRedeemCode.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    btnRedeem.setEnabled(true);
                } else {
                    edtRedeemCode.setImeOptions(EditorInfo.IME_NULL);
                    btnRedeem.setEnabled(false);
                }
            }
        });

        return view;
    }

    public void activateRedeemCoupon(){
        mainActivity.showProgressDialogMessageBottom();
        // Each call overwrites the stored call reference, so onDetach cancels only the latest
        // request.
        redeemCouponCall = ApiClient.getClient().redeemCoupon("YOUR_API_KEY", userId, deviceId, edtRedeemCode.getText().toString());
        redeemCouponCall.enqueue(new Callback<RedeemCoupon>() {
            @Override
            public void onResponse(Call<RedeemCoupon> call, Response<RedeemCoupon> response) {
                // The progress dialog is dismissed before the body is checked, so a null body ends
                // with no message at all.
                mainActivity.dismissDialog();
                RedeemCoupon redeemCoupon = response.body();
                if(redeemCoupon != null){
                    Integer redeemCouponCode = redeemCoupon.getState().getCode();
                    // The alert is shown for every parsed response, successful or not.
                    showSimpleAlertDialog(redeemCoupon.getStatus(), redeemCouponCode);
                    // Compared with equals because both sides are Integer objects; == would
                    // compare references instead of values.
                    if(redeemCouponCode.equals(SUCCESS_REDEEM)){
                        // success
                        Utils.hideKeyboard(edtRedeemCode);
                    }
                }
            }

            @Override
            public void onFailure(Call<RedeemCoupon> call, Throwable t) {
                t.printStackTrace();
                // the call is cancelled in onDetach, after the activity reference is cleared
                if (mainActivity != null) {
                    mainActivity.dismissDialog();
                }
                if (!call.isCanceled()) {
                    if ((t instanceof IllegalStateException) || (t instanceof JsonSyntaxException)) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    } else {
                        Utils.logNetworkError(call.request().url().toString());
                    }
                    mainActivity.showNetworkErrorDialog();
                }
            }
        });
    }

    public void showSimpleAlertDialog(String message, Integer returnCode){
        SimpleAlertDialog dialogFragment;
        dialogFragment = SimpleAlertDialog.newInstance(null, message);
        // Setting the target makes the dialog's result arrive in this fragment's onActivityResult,
        // with returnCode unboxed as the request code; a null returnCode would throw on unboxing.
        dialogFragment.setTargetFragment(RedeemFragment.this, returnCode);
        dialogFragment.show(getFragmentManager(), "SimpleAlertDialog");
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns to the dashboard only when the success dialog is confirmed.
        if (resultCode == Activity.RESULT_OK) {
            // A state of 0 confirmed with RESULT_OK goes to the dashboard; any other state code
            // leaves the user on this screen.
            if (requestCode == SUCCESS_REDEEM) {
                mainActivity.selectItem(MainActivity.MENU_DASHBOARD);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws for any host other than MainActivity.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
        // Nothing is cancelled if no redeem request has been made yet.
        if (redeemCouponCall != null) redeemCouponCall.cancel();
    }
}
