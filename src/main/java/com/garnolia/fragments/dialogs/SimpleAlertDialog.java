/*
 * Shows a title and a message in a platform AlertDialog with a single OK button. newInstance
 * stores both strings in the fragment arguments, which survive the fragment being recreated, and
 * onCreateDialog reads them back. Only a press on OK reports to the target fragment; the dialog
 * closing any other way calls nothing.
 */
package com.garnolia.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.garnolia.R;

/**
 * A message with an OK button. OK hands Activity.RESULT_OK to the target fragment's
 * onActivityResult with the target request code, when a target is set.
 */
public class SimpleAlertDialog extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * Use this instead of the bare constructor: onCreateDialog calls requireArguments, which
     * throws when no arguments were set.
     */
    public static SimpleAlertDialog newInstance(String title, String message) {
        SimpleAlertDialog dialog = new SimpleAlertDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Fragment target = getTargetFragment();
                    if (target != null) {
                        // The data Intent is null, so the receiver can only check the request code
                        // and result code.
                        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    }
                })
                .create();
    }
}
