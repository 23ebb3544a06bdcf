/*
 * Writes debug lines under one fixed log tag.
 */
package brameza.commerce.utils;

import android.util.Log;

/**
 * Plain debug log lines.
 */
public class LogUtils {

    private static final String TAG = "XuePay";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
