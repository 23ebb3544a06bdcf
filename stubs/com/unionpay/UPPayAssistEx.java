// Stand-in for the UnionPay payment SDK (not served by any registry): the UnionPay app is not on this
// device, so nothing is paid; the user is told so.
package com.unionpay;

import android.content.Context;
import android.widget.Toast;

import brameza.commerce.R;

public class UPPayAssistEx {
    public static void startPay(Context context, String spId, String sysProvider, String tn, String mode) {
        Toast.makeText(context, context.getString(R.string.stubs_pay_app_missing, "UnionPay"), Toast.LENGTH_SHORT).show();
    }
}
