/*
 * Reads the whole VPN log file from the app's files directory, line by line, and shows it in a
 * text view with each line ended by a newline. If the file is missing or can't be read, the error
 * is logged and whatever was read so far is shown, which may be nothing.
 */
package com.garnolia;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garnolia.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.strongswan.android.logic.CharonVpnService;

/**
 * Shows the VPN log that the last connection attempt wrote.
 */
public class LogActivity extends AppCompatActivity {
    private static final String TAG = LogActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        StringBuilder log = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(getFilesDir(), CharonVpnService.LOG_FILE)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.e(TAG, "no VPN log: " + e.getMessage());
        }
        ((TextView) findViewById(R.id.log_view)).setText(log);
    }
}
