/*
 * Shows the first activation screen, whose one button moves the host ActivateActivity on to the
 * phone verification screen, passing true as the navigation flag.
 */
package com.garnolia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.garnolia.ActivateActivity;
import com.garnolia.R;

public class ActivateFragment extends Fragment {
    /**
     * Set on attach and cleared on detach; the cast in onAttach fails if the fragment is placed in
     * any other activity.
     */
    ActivateActivity activateActivity;

    public static ActivateFragment newInstance() {
        return new ActivateFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_activate, container, false);

        Button actBtn = view.findViewById(R.id.activate_button);
        actBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null gives the verification screen no number, unlike the no-SMS link in
                // EnterCodeFragment, which passes the saved one.
                activateActivity.navigateToFragment(VerifyPhoneFragment.newInstance(null),true);
                System.out.println("FROMm Intent intent = new Intent(MainActivity.this,FlagsActivity.class)");
            }
        });

        return view;
    }
    @Override
    public void onAttach(@NonNull Context context){
        super.onAttach(context);
        activateActivity = (ActivateActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activateActivity = null;
    }
}
