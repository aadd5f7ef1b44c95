/*
 * Hosts the sign-up flow in a single content frame. onCreate opens a greenDAO session on the
 * "izone-db" database and shows ActivateFragment, but only on a fresh start. Its public methods
 * let its screens swap fragments, show or hide the progress blocker, report a network error and
 * reach the one session kept for the activity's life. onDestroy closes the database and clears the
 * session's cache, so the session must not be used after that.
 */
package com.garnolia;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garnolia.db.DaoMaster;
import com.garnolia.db.DaoSession;
import com.garnolia.fragments.ActivateFragment;

import org.greenrobot.greendao.database.Database;

/**
 * Hosts the sign-up screens: ActivateFragment, VerifyPhoneFragment, EnterCodeFragment and
 * PrivacyPolicyFragment.
 */
public class ActivateActivity extends AppCompatActivity {

    /**
     * Made visible by showProgressDialogMessageBottom and hidden again by dismissDialog.
     */
    private View progressBlocker;
    DaoMaster.DevOpenHelper helper;
    Database db;
    DaoSession daoSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);
        progressBlocker = findViewById(R.id.progress_blocker);
        helper = new DaoMaster.DevOpenHelper(this, "izone-db");
        db = helper.getWritableDb();
        daoSession = new DaoMaster(db).newSession();
        // A restored state already holds the fragment the manager brought back, so adding
        // ActivateFragment here would swap the current screen for the first one.
        if (savedInstanceState == null) {
            navigateToFragment(ActivateFragment.newInstance(), false);
        }
    }

    public void navigateToFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        // commitAllowingStateLoss lets the swap run even after onSaveInstanceState, where commit
        // would throw; the change may then be missing when the activity is restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * The message is never shown; whatever text is passed, only the blocker appears.
     */
    public void showProgressDialogMessageBottom(String message) {
        progressBlocker.setVisibility(View.VISIBLE);
    }

    public void showProgressDialogMessageBottom() {
        showProgressDialogMessageBottom(getString(R.string.loading));
    }

    public void dismissDialog() {
        // progressBlocker is still null if this runs before onCreate has set it.
        if (progressBlocker != null) {
            progressBlocker.setVisibility(View.GONE);
        }
    }

    public void showNetworkErrorDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.alert));
        dialog.setMessage(getString(R.string.network_error));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                (dialog1, which) -> {
                    dialog1.dismiss();
                    // Closing the dialog also ends the activity, leaving the sign-up flow.
                    finish();
                });
        dialog.show();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }
        if (daoSession != null) {
            daoSession.clear();
        }
    }
}
