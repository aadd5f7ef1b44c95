/*
 * Shows the saved phone number on the account screen and sends taps on it to a web dashboard, the
 * purchase history screen or logout. The number is read from shared preferences when the view is
 * built and kept in a field, so the label and the dashboard link both use that same value. Every
 * navigation step goes through the host MainActivity, which is held only between attach and
 * detach.
 */
package com.garnolia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garnolia.MainActivity;
import com.garnolia.R;
import com.garnolia.utils.Log;
import com.garnolia.utils.Utils;

public class AccountFragment extends Fragment {

    private static final String TAG = "AccountFragment";
    /**
     * Set in onAttach and cleared in onDetach; the cast there requires the host to be a
     * MainActivity.
     */
    private MainActivity mainActivity;
    private String userPhone;

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        SharedPreferences sp = mainActivity.getSharedPreferences("iZoneApp", Context.MODE_PRIVATE);
        // Empty when no number was saved; the label then shows only the plus sign and the link
        // gets an empty user value.
        userPhone = sp.getString("Number", "");

        initView(view);

        mainActivity.setTitle(getString(R.string.my_account));
        return view;
    }

    private void initView(View view) {
        // A char plus a String concatenates, so a stored 4412345 is shown as +4412345.
        String phone = '+' + userPhone;
        TextView accountTxtView = view.findViewById(R.id.tvAccount);
        accountTxtView.setText(phone);

        ImageView linkView = view.findViewById(R.id.imgAccountLink);
        linkView.setOnClickListener(v->openAccountLink());

        // In right-to-left layouts both arrow images are turned half a turn so they point the
        // reading way.
        if (Utils.isRightToLeft()) {
            linkView.setRotation(180);

            ImageView arrow = view.findViewById(R.id.imgArrow);
            arrow.setRotation(180);
        }

        view.findViewById(R.id.purchasesHistoryBlock).setOnClickListener(v->{
            PurchasesHistoryFragment fragment = PurchasesHistoryFragment.newInstance();
            mainActivity.replaceFragment(fragment, MainActivity.MENU_SETTINGS, true);
        });

        view.findViewById(R.id.logoutBlock).setOnClickListener(v->{
            logout();
        });
    }

    private void openAccountLink() {
        // A click can arrive after detach has cleared the host; then nothing happens.
        if (mainActivity != null) {
            String link = "https://www.vendor.example/dashboard/?usr=USER_MOBILE_NUMBER&token=DASHBOARD_TOKEN";
            String url = link.replace("USER_MOBILE_NUMBER", userPhone);
            Log.v(TAG, "openAccountLink");
            WebFragment fragment = WebFragment.newInstance(getString(R.string.my_account), url);
            mainActivity.replaceFragment(fragment, MainActivity.MENU_SETTINGS, true);
        }
    }

    private void logout() {
        mainActivity.logout();
    }
}
