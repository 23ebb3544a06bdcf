/*
 * A lazily created singleton with no state of its own. clearCache removes each preference key in
 * KEYS one by one.
 */
package brameza.commerce.views.new_qrcode.manager;

import brameza.commerce.utils.PrefsUtils;

/**
 * Keeper of the payment codes saved on this device; clearCache() drops them (sign-out, user data wiped).
 */
public class QrCodeManager {

    /**
     * These are all the preference keys the code cache uses. A key missing from this list survives
     * clearCache.
     */
    private static final String[] KEYS = {"loadBarCodeFKM", "loadBarCode", "BARCODELIST", "EXPIRES"};
    private static QrCodeManager instance;

    public static synchronized QrCodeManager getInstance() {
        if (instance == null) {
            instance = new QrCodeManager();
        }
        return instance;
    }

    public void clearCache() {
        for (String key : KEYS) {
            PrefsUtils.remove(key);
        }
    }
}
