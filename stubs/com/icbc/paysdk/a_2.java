// Stand-in for the ICBC payment SDK (not served by any registry), under the name the caller uses: Alipay
// through ICBC. Billing stand-in: no payment app is on this device, so it answers unpaid ("4000", failed).
// Only a test's own call to setResultForTest may make it answer otherwise; the app never calls it.
package com.icbc.paysdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.icbc.paysdk.c.f_2;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();
    private static String result = "4000";

    public interface b_2 {
        void a(String code);
    }

    public static a_2 a() {
        return INSTANCE;
    }

    /** For tests only. */
    public static void setResultForTest(String code) {
        result = code;
    }

    public void a(Activity activity, f_2 request, final b_2 callback) {
        Log.d("ICBC", "pay request " + request);
        final String code = result;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(code);
            }
        });
    }
}
