/*
 * Encrypts with a key the caller gives and decrypts with the fixed page key, both through one
 * cipher helper.
 */
package brameza.commerce.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) with an 8-byte key; UTF-8 text, Base64 cipher text (no line breaks).
 * The web pages and the backend use the same key for the page's data.
 */
public class CryptoUtils {

    private static final String PAGE_KEY = "YOUR_KEY";

    public static String encrypt(String key, String text) throws Exception {
        // Output round-trips through decrypt only when key equals PAGE_KEY.
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Decrypts the page's data, which is encrypted with the page key. */
    public static String decrypt(String text) throws Exception {
        // Base64.DEFAULT also accepts input with line breaks.
        byte[] out = cipher(Cipher.DECRYPT_MODE, PAGE_KEY).doFinal(Base64.decode(text, Base64.DEFAULT));
        return new String(out, "UTF-8");
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // DESKeySpec uses the first 8 key bytes and throws InvalidKeyException when there are
        // fewer.
        DESKeySpec spec = new DESKeySpec(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // ECB takes no IV, so the key alone sets up the cipher; a new Cipher is built on every
        // call.
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
        return cipher;
    }
}
