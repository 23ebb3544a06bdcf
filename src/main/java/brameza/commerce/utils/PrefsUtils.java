/*
 * Thin static wrappers over the application's default SharedPreferences. Every call looks the
 * preferences up again from the application context. Every write is a one-key edit finished with
 * apply, which updates the in-memory copy at once and writes to disk in the background.
 */
package brameza.commerce.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import brameza.commerce.application.XuePayApplication;

/**
 * The app's SharedPreferences (the default preferences of the application).
 */
public class PrefsUtils {

    /**
     * Not cached; because apply updates the in-memory copy first, a read right after a write
     * already sees the new value.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(XuePayApplication.getContext());
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /** The kept text, "" when absent. */
    public static String getString(String key) {
        return prefs().getString(key, "");
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    /**
     * An absent key reads as 0L.
     */
    public static long getLong(String key) {
        return getLong(key, 0L);
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static boolean contains(String key) {
        return prefs().contains(key);
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    /**
     * Removes every key in the default file, including the school keys of SchoolManager and the
     * language kept by ThemeUtils.
     */
    public static void clear() {
        prefs().edit().clear().apply();
    }
}
