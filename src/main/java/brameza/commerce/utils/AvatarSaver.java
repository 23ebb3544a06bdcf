/*
 * Asks the account manager for the current user's photo and stores it in a pref when a non-empty
 * string comes back.
 */
package brameza.commerce.utils;

import android.content.Context;

import brameza.commerce.net.AccountManager;
import brameza.commerce.net.ResponseCallback;

/**
 * Fetches the signed-in user's photo and keeps it (Base64) in pref AvaUrl.
 */
public class AvatarSaver {

    public static void save(Context context) {
        String sno = AccountManager.getInstance().getCurrentUser().getUserSno();
        AccountManager.getInstance().loadAvatar(sno, new ResponseCallback() {
            @Override
            public void onResult(int type, int code, Object result) {
                // Failures and empty results leave the stored photo unchanged.
                if (code == 0 && result instanceof String && !StringUtils.isEmpty((String) result)) {
                    PrefsUtils.putString("AvaUrl", (String) result);
                }
            }
        });
    }
}
