/*
 * Turns stored Base64 text into raw bytes, returning an empty array instead of throwing.
 */
package brameza.commerce.utils.encrypt;

import android.util.Base64;

public class EncryptUtils {

    /**
     * The image bytes of a stored photo (Base64 text); no bytes for empty or malformed text.
     */
    public static byte[] decryptToBytes(String text) {
        if (text == null) {
            return new byte[0];
        }
        try {
            // Base64.DEFAULT accepts line breaks in the input; text that is not Base64 throws
            // IllegalArgumentException, which the catch below handles.
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
