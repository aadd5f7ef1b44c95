/*
 * Displays the privacy policy text from a string resource, with the fragment's own toolbar shown
 * only when the host is not MainActivity. The host is cached in onAttach. onCreateView builds the
 * view and sets the host title, and onViewCreated then sets toolbar visibility, which relies on
 * initView having already assigned the toolbar field.
 */
package com.garnolia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.garnolia.MainActivity;
import com.garnolia.R;

public class PrivacyPolicyFragment extends Fragment {

    private static final String TAG = "PrivacyPolicyFragment";
    private AppCompatActivity activity;
    Toolbar toolbar;

    public static PrivacyPolicyFragment newInstance() {
        return new PrivacyPolicyFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy_policy, container, false);
        initView(view);
        // Requires onAttach to have run; the cast there means any host must be an
        // AppCompatActivity or onAttach throws.
        activity.setTitle("Privacy Policy");
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment's toolbar is hidden inside MainActivity and shown for every other host.
        if (activity instanceof MainActivity) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (AppCompatActivity) context;
    }

    private void initView(View view) {
        TextView tv = view.findViewById(R.id.privacy_police_tv);
        tv.setText(R.string.privacy_policy_text);
        // The size is in scaled pixels, the unit TextView.setTextSize(float) uses.
        tv.setTextSize(12f);

        // Assigned here because onViewCreated, which runs after onCreateView returns, dereferences
        // it.
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.privacy_policy_menu);
    }
}
