/*
 * Forwards d, v, i and e, each with a tag and a message, unchanged to the android.util.Log method
 * of the same name.
 */
package com.garnolia.utils;

/**
 * The app's log calls, passed on to android.util.Log.
 */
public final class Log {

    /**
     * Only static methods, so no instance is ever made.
     */
    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
