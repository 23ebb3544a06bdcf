// Stand-in for the ICBC payment SDK (not served by any registry): WeChat Pay through ICBC; the caller's init
// gives the amount of the next payment. WeChat Pay is not on this device, so nothing is paid; the user is told
// so.
package com.icbc.paysdk;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.icbc.paysdk.model.UnionPayReq;

import brameza.commerce.R;

public class WXPayAPI {
    private static final WXPayAPI INSTANCE = new WXPayAPI();
    private static String amount;

    public static void init(Context context, String payAmount) {
        amount = payAmount;
    }

    public static WXPayAPI getInstance() {
        return INSTANCE;
    }

    public void doSdk(Context context, UnionPayReq request) {
        Log.d("ICBC", "not paid: amount " + amount + " " + request);
        Toast.makeText(context, context.getString(R.string.stubs_pay_app_missing, "WeChat Pay"), Toast.LENGTH_SHORT).show();
    }
}
