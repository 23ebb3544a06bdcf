// Stand-in for the ICBC payment SDK (not served by any registry), under the name the caller uses: payment in
// the ICBC app. The app is not on this device, so nothing is paid; the user is told so.
package com.icbc.paysdk;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.icbc.paysdk.c.f_2;

import brameza.commerce.R;

public class c_2 {
    private static final c_2 INSTANCE = new c_2();

    public static c_2 a() {
        return INSTANCE;
    }

    public void a(Context context, f_2 request) {
        Log.d("ICBC", "not paid: " + request);
        Toast.makeText(context, context.getString(R.string.stubs_pay_app_missing, "ICBC"), Toast.LENGTH_SHORT).show();
    }
}
