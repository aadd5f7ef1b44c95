package com.garnolia.utils;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationUtils {

    private NotificationUtils() {
    }

    /**
     * Removes the app's notification with this id, if it is shown.
     */
    public static void closeNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }
}
