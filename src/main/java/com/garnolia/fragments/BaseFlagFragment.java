package com.garnolia.fragments;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.garnolia.R;
import com.garnolia.adapters.CountryAdapter;
import com.garnolia.models.Country;

/**
 * The country picker and phone number field of the sign-up; the send control calls send().
 */
public abstract class BaseFlagFragment extends Fragment {

    protected EditText mPhoneEdit;
    private Spinner mSpinner;

    public abstract void send();

    protected void initUI(View rootView) {
        mSpinner = rootView.findViewById(R.id.spinner);
        mPhoneEdit = rootView.findViewById(R.id.phone);
        rootView.findViewById(R.id.send).setOnClickListener(v -> send());
    }

    protected void initCodes(Context context) {
        CountryAdapter adapter = new CountryAdapter(context);
        adapter.addAll(Country.getAll(context));
        mSpinner.setAdapter(adapter);
    }

    /**
     * Puts the chosen country's code before a number typed without one ("+" first), dropping
     * its national leading zeros. An empty number stays empty.
     */
    protected void validate() {
        String number = mPhoneEdit.getText().toString().replaceAll("[\\s-]", "");
        Country country = (Country) mSpinner.getSelectedItem();
        if (!number.isEmpty() && !number.startsWith("+") && country != null) {
            mPhoneEdit.setText(country.getCountryCodeStr() + number.replaceFirst("^0+", ""));
        }
    }
}
