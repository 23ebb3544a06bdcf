// Stand-in for the ICBC payment SDK (not served by any registry): Alipay through ICBC. Billing stand-in: no
// payment app is on this device, so it answers unpaid ("4000", failed). Only a test's own call to
// setResultForTest may make it answer otherwise; the app never calls it.
package com.icbc.paysdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.icbc.paysdk.model.UnionPayReq;

public class AliPayAPI {
    private static final AliPayAPI INSTANCE = new AliPayAPI();
    private static String result = "4000";

    public interface AliPayResultCallBack {
        void onResp(String code);
    }

    public static AliPayAPI getInstance() {
        return INSTANCE;
    }

    /** For tests only. */
    public static void setResultForTest(String code) {
        result = code;
    }

    public void doSdk(Activity activity, UnionPayReq request, final AliPayResultCallBack callback) {
        Log.d("ICBC", "pay request " + request);
        final String code = result;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResp(code);
            }
        });
    }
}
