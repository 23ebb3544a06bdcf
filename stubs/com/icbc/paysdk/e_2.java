// Stand-in for the ICBC payment SDK (not served by any registry), under the name the caller uses: WeChat Pay
// through ICBC; a(context, amount) gives the amount of the next payment. WeChat Pay is not on this device,
// so nothing is paid; the user is told so.
package com.icbc.paysdk;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.icbc.paysdk.c.f_2;

import brameza.commerce.R;

public class e_2 {
    private static final e_2 INSTANCE = new e_2();
    private static String amount;

    public static void a(Context context, String payAmount) {
        amount = payAmount;
    }

    public static e_2 a() {
        return INSTANCE;
    }

    public void a(Context context, f_2 request) {
        Log.d("ICBC", "not paid: amount " + amount + " " + request);
        Toast.makeText(context, context.getString(R.string.stubs_pay_app_missing, "WeChat Pay"), Toast.LENGTH_SHORT).show();
    }
}
