/*
 * Formats a message with String.format and writes it to the Android log under one fixed tag, at
 * error or debug level.
 */
package app.log;

import android.util.Log;

/**
 * The app's formatted logger: each message is built with String.format and written to the Android log.
 */
public class AppLogger {

    private static final String TAG = "AppLogger";

    public static void e(String fmt, Object... args) {
        // Formatting happens before the log call, so a bad format or a missing argument throws
        // here and nothing is logged.
        Log.e(TAG, String.format(fmt, args));
    }

    public static void d(String fmt, Object... args) {
        Log.d(TAG, String.format(fmt, args));
    }
}
