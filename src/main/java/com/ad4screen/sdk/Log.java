/*
 * Thin wrapper over android.util.Log that writes every message under the one tag "A4S", with one
 * method per level. internal() logs at error level and includes the throwable's stack trace.
 */
package com.ad4screen.sdk;

public final class Log {

    private static final String TAG = "A4S";

    public static void debug(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void info(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void warn(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void error(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void internal(String message, Throwable throwable) {
        android.util.Log.e(TAG, message, throwable);
    }
}
