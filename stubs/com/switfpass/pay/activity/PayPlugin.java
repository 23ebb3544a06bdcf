// Stand-in for the SwiftPass payment SDK (not served by any registry): the WeChat payment it hands on to is
// not on this device, so nothing is paid; the user is told so.
package com.switfpass.pay.activity;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.switfpass.pay.bean.RequestMsg;

import brameza.commerce.R;

public class PayPlugin {
    public static void unifiedAppPay(Context context, RequestMsg msg) {
        Log.d("PayPlugin", "not paid: " + msg);
        Toast.makeText(context, context.getString(R.string.stubs_pay_app_missing, "WeChat Pay"), Toast.LENGTH_SHORT).show();
    }
}
