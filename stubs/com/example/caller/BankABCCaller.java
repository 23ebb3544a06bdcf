// Stand-in for the Agricultural Bank of China caller SDK (not served by any registry): finds the bank's app
// by its package and starts it with the caller's package, callback screen, method and token.
package com.example.caller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class BankABCCaller {
    private static final String BANK_PACKAGE = "com.android.bankabc";

    public static boolean isBankABCAvaiable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(BANK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void startBankABC(Context context, String callerPackage, String callbackActivity, String method,
                                    String token) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(BANK_PACKAGE);
        if (intent == null) {
            return;
        }
        intent.putExtra("callbackPackageName", callerPackage);
        intent.putExtra("callbackClassName", callbackActivity);
        intent.putExtra("method", method);
        intent.putExtra("tokenID", token);
        context.startActivity(intent);
    }
}
