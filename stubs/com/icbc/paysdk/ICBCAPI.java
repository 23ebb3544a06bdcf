// Stand-in for the ICBC payment SDK (not served by any registry): payment in the ICBC app. The app is not on
// this device, so nothing is paid; the user is told so.
package com.icbc.paysdk;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.icbc.paysdk.model.UnionPayReq;

import brameza.commerce.R;

public class ICBCAPI {
    private static final ICBCAPI INSTANCE = new ICBCAPI();

    public static ICBCAPI getInstance() {
        return INSTANCE;
    }

    public void sendReq(Context context, UnionPayReq request) {
        Log.d("ICBC", "not paid: " + request);
        Toast.makeText(context, context.getString(R.string.stubs_pay_app_missing, "ICBC"), Toast.LENGTH_SHORT).show();
    }
}
