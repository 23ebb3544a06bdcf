/*
 * Implements ConfigManager on the app Context. The device id lives in the xp_config preferences,
 * and clear empties the cache directory through the recursive delete helper.
 */
package com.brameza.xuepay.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.UUID;

public class ConfigManagerImpl implements ConfigManager {

    private static final String PREFS = "xp_config";
    private static final String KEY_DEVICE_ID = "device_id";
    private final Context context;

    public ConfigManagerImpl(Context context) {
        this.context = context;
    }

    @Override
    public void clear() {
        delete(context.getCacheDir(), false);
    }

    @Override
    public String getDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, "");
        if (id.isEmpty()) {
            // A random UUID has 36 characters; dropping its four hyphens leaves 32 hex digits. The
            // id is saved, so later calls return the same value.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    static void delete(File file, boolean self) {
        // A null file, or one that is not a listable directory, yields null children, so only the
        // self-delete step remains.
        File[] children = file == null ? null : file.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c, true);
            }
        }
        // self is false only in the top call from clear, which keeps the cache directory and
        // removes everything inside it.
        if (self && file != null) {
            file.delete();
        }
    }
}
