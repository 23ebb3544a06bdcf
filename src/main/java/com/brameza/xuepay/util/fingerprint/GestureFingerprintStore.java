/*
 * Keeps the fingerprint-unlock switch in the xp_fingerprint preferences, under one key per school
 * and user.
 */
package com.brameza.xuepay.util.fingerprint;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether fingerprint unlock is on, per school and user.
 */
public class GestureFingerprintStore {

    private final SharedPreferences prefs;

    public GestureFingerprintStore(Context context) {
        prefs = context.getSharedPreferences("xp_fingerprint", Context.MODE_PRIVATE);
    }

    public boolean isFingerprintEnabled(String schoolId, String sno) {
        // An absent key reads as false, so a user who was never set and a disabled user look the
        // same.
        return prefs.getBoolean(key(schoolId, sno), false);
    }

    public void enableFingerprint(String schoolId, String sno) {
        prefs.edit().putBoolean(key(schoolId, sno), true).apply();
    }

    public void disableFingerprint(String schoolId, String sno) {
        prefs.edit().remove(key(schoolId, sno)).apply();
    }

    private static String key(String schoolId, String sno) {
        // The school id and sno joined by an underscore, e.g. "9911600_20230001".
        return schoolId + "_" + sno;
    }
}
