package com.garnolia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Confirms the activation, marks the user signed in and goes on to MainActivity.
 */
public class ThanksActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thanks);
        getSharedPreferences("iZoneApp", Context.MODE_PRIVATE).edit().putBoolean("IS_LOGGED_IN", true).apply();
        findViewById(R.id.continue_button).setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            // The sign-up screens below are dropped, so Back cannot return to them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });
    }
}
