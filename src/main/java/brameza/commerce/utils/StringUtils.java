/*
 * Small text helpers: an emptiness check, grouping a code for display and undoing that grouping,
 * the device's Android ID, and a hex digest.
 */
package brameza.commerce.utils;

import android.provider.Settings;

import java.security.MessageDigest;

import brameza.commerce.application.XuePayApplication;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Groups a code in fours with spaces for reading: "1234567890" -> "1234 5678 90".
     */
    public static String format(String code) {
        if (code == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            // A space goes before every character whose index is a multiple of 4, except the
            // first, so "12345678" gives "1234 5678" with no trailing space.
            if (i > 0 && i % 4 == 0) {
                sb.append(' ');
            }
            sb.append(code.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Trims a code and drops its spaces.
     */
    public static String normalize(String code) {
        // Only ASCII spaces are dropped, so " 12 34 " gives "1234", and normalize(format(x))
        // returns x for a code without spaces.
        return code == null ? "" : code.trim().replace(" ", "");
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(XuePayApplication.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /** Lowercase hex of the digest (e.g. "MD5", "SHA-256") of the text's UTF-8 bytes. */
    public static String digest(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each byte is masked to 0-255 before formatting, so -1 prints as "ff" and not as a
            // sign-extended value; an MD5 digest gives 32 characters.
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // An unknown algorithm name, or a null text, comes out as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
