package com.garnolia.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.garnolia.R;

/**
 * Opens a chat with a phone number in the messenger.
 */
public class MessengerUtil {
    private static final String TAG = "MessengerUtil";
    private static final MessengerUtil INSTANCE = new MessengerUtil();

    public static MessengerUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The number is given in international form without "+", e.g. 15550100100. With no app that
     * opens the chat link, a toast tells so.
     */
    public void openWatsApp(Activity activity, String number) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + number));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app opens the chat: " + e);
            Toast.makeText(activity, R.string.no_app_for_chat, Toast.LENGTH_SHORT).show();
        }
    }
}
