/*
 * Records analytics calls by writing each one as an info line under the "Analytics" tag. Nothing
 * is sent or stored, and the channel is a fixed value, so every call only leaves a log line.
 */
package brameza.commerce.application;

import android.content.Context;
import android.util.Log;

/**
 * Analytics service stand-in: no analytics service is on this device, so each call is written to the log only.
 */
public class AnalyticsUtils {

    private static final String TAG = "Analytics";
    /**
     * Returned by getChannel; no method changes it.
     */
    private static final String CHANNEL = "official";

    public static String getChannel() {
        return CHANNEL;
    }

    public static void setUserId(String channel, String id) {
        Log.i(TAG, "user " + id + " on channel " + channel);
    }

    public static void onEvent(Context context, String event) {
        Log.i(TAG, "event " + event);
    }

    public static void clearSession() {
        Log.i(TAG, "session cleared");
    }

    public static void onPageStart(String page) {
        Log.i(TAG, "page " + page);
    }
}
