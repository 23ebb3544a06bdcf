/*
 * Shows a payment-method chooser for one bill and hands the signed order to the chosen ICBC SDK
 * channel. onCreate reads the "payArgs" intent extra. parsePayParams splits it into key/value
 * pairs and fills the static fields. initTitle then shows the shop name and amount. The three
 * checkbox rows act as a single choice, and submit passes the same static fields to payWithAli,
 * payWithWeChat or payWithIcbc. The parser and pay methods are static and use the static context,
 * so context must be set and parsePayParams must have run before any pay call.
 */
package com.brameza.xuepay.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.icbc.paysdk.AliPayAPI;
import com.icbc.paysdk.AliPayAPI.AliPayResultCallBack;
import com.icbc.paysdk.ICBCAPI;
import com.icbc.paysdk.WXPayAPI;
import com.icbc.paysdk.constants.Constants;
import com.icbc.paysdk.model.UnionPayReq;
import com.brameza.xuepay.entity.PayArgs;

import java.util.HashMap;

import app.log.AppLogger;
import brameza.commerce.R;
import brameza.commerce.component.LoadingDialog;
import brameza.commerce.views.BaseDaggerActivity;

public class ICBCPayActivity extends BaseDaggerActivity {

    /**
     * Collects every pair from parsePayParams. It is static and never cleared, so entries from an
     * earlier bill stay unless the same key overwrites them.
     */
    public static HashMap<String, String> params = new HashMap<>();

    @BindView(R.id.tv_header_title)
    TextView tvHeaderTitle;
    @BindView(R.id.ll_icbc_pay_ali_pay)
    LinearLayout llIcbcPayAliPay;
    @BindView(R.id.cb_ali_pay)
    CheckBox cbAliPay;
    @BindView(R.id.ll_icbc_pay_weChat_pay)
    LinearLayout llIcbcPayWeChatPay;
    @BindView(R.id.cb_weChat_pay)
    CheckBox cbWeChatPay;
    @BindView(R.id.ll_icbc_pay_icbc_pay)
    LinearLayout llIcbcPayIcbcPay;
    @BindView(R.id.cb_icbc_pay)
    CheckBox cbIcbcPay;
    @BindView(R.id.tv_icbc_pay_shop_info)
    TextView tvIcbcPayShopInfo;
    @BindView(R.id.tv_icbc_pay_amount)
    TextView tvIcbcPayAmount;
    @BindView(R.id.btn_icbc_pay_submit)
    Button btnIcbcPaySubmit;
    /**
     * Shown after each pay call and dismissed in onPause, so it stays up only until this activity
     * loses the foreground.
     */
    public static LoadingDialog progressDialog;
    /**
     * Order fields filled by parsePayParams and read by submit. Each is null when its key is
     * missing from the payArgs string.
     */
    public static String appId;
    public static String msgId;
    public static String format;
    public static String charset;
    public static String encryptType;
    public static String signType;
    public static String timestamp;
    public static String caCert;
    public static String bizContent;
    public static String sign;
    public static String payAmount;
    public static String payResult;
    public static String amount;
    public static String shopName;
    public static String clientType;

    /**
     * Used by the static pay methods for the SDK calls and toasts. It is set in onCreate and by
     * the one-argument constructor.
     */
    public static Context context;
    private Unbinder unbinder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icbc_union_pay);
        // Must be assigned before parseArgs, whose empty-input toast uses it.
        context = this;
        unbinder = ButterKnife.bind(this);

        progressDialog = new LoadingDialog(this);
        // Parsing must come before initTitle, which reads the shopName and amount set here.
        parseArgs();
        initTitle();
    }

    /**
     * Sets only the static context and progressDialog. No layout is inflated and no views are
     * bound, so only the static methods work afterwards.
     */
    public ICBCPayActivity(Context context) {
        ICBCPayActivity.context = context;
        progressDialog = new LoadingDialog(context);
    }

    public ICBCPayActivity() {
    }

    private void parseArgs() {
        String payArgs=getIntent().getStringExtra("payArgs");
        // A null or empty extra only shows a toast. The static fields keep their earlier values,
        // so initTitle shows those, or null on first launch.
        if (payArgs != null && !payArgs.isEmpty()) {
            parsePayParams(payArgs);
        } else {
            Toast.makeText(context, "获取账单失败！请重新提交", Toast.LENGTH_SHORT).show();
        }

    }

    private void initTitle(){
        tvHeaderTitle.setText("支付方式");
        tvIcbcPayShopInfo.setText(shopName);
        tvIcbcPayAmount.setText(amount);
    }

    @OnClick(R.id.btn_icbc_pay_submit)
    void submit() {
        // The row handlers keep at most one box checked, so only one branch can apply. With none
        // checked, no SDK call is made.
        if (cbAliPay.isChecked()) {
            payWithAli(appId, msgId, format, charset, encryptType, signType,
                    timestamp, caCert, bizContent, sign);
            // The dialog is shown after the SDK call has returned.
            progressDialog.show();
        } else if (cbWeChatPay.isChecked()) {
            payWithWeChat(appId, msgId, format, charset, encryptType,
                    signType, timestamp, caCert, bizContent, sign);
            progressDialog.show();
        } else if (cbIcbcPay.isChecked()) {
            payWithIcbc(appId, msgId, format, charset, encryptType,
                    signType, timestamp, caCert, bizContent, sign);
            progressDialog.show();
        } else {
            Toast.makeText(context, "请选择支付方式！", Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.ll_icbc_pay_ali_pay)
    void aliChecked() {
        // A tap toggles the row. A checked box is unchecked, leaving no method chosen. Otherwise
        // it is checked and the other two are cleared.
        if (cbAliPay.isChecked()) {
            cbAliPay.setChecked(false);
        } else {
            cbAliPay.setChecked(true);
            cbWeChatPay.setChecked(false);
            cbIcbcPay.setChecked(false);
        }
    }

    @OnClick(R.id.ll_icbc_pay_weChat_pay)
    void weChatChecked() {
        // Same toggle rule as aliChecked, for the WeChat row.
        if (cbWeChatPay.isChecked()) {
            cbWeChatPay.setChecked(false);
        } else {
            cbWeChatPay.setChecked(true);
            cbAliPay.setChecked(false);
            cbIcbcPay.setChecked(false);
        }
    }

    @OnClick(R.id.ll_icbc_pay_icbc_pay)
    void icbcChecked() {
        // Same toggle rule, for the ICBC row.
        if (cbIcbcPay.isChecked()) {
            cbIcbcPay.setChecked(false);
        } else {
            cbIcbcPay.setChecked(true);
            cbAliPay.setChecked(false);
            cbWeChatPay.setChecked(false);
        }
    }

    @OnClick(R.id.iv_header_close)
    void close() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    public static void parsePayParams(String params) {
        // Sets the SDK's static host constants on every parse, before any pay call can read them.
        Constants.PAY_LIST_IP = "https://b2c.icbc.com.cn";
        Constants.Start_B2C_IP = "https://mywap2.icbc.com.cn";
        Log.i("ICBCPayActivity", "icbc:   " + params);

        // For example, "app_id=A&sign=S&x" gives app_id→A and sign→S. "x" has no '=' and is
        // skipped.
        String[] strArray = params.split("&");

        Log.i("ICBCPayActivity", "params.length:   " + strArray.length);
        for (int i = 0; i < strArray.length; i++) {
            // 解析'='左右的键值对，
            String pair1 = strArray[i];
            if (pair1.contains("=")) {
                // 提取k和v
                String k = pair1.substring(0, pair1.indexOf("="));
                String v = pair1.substring(pair1.indexOf("=") + 1);
                Log.i("ICBCPayActivity", "pair.length:   " + i + " | " + k + " | " + v);
                ICBCPayActivity.params.put(k, v);
            }
        }

        appId = ICBCPayActivity.params.get("app_id");
        msgId = ICBCPayActivity.params.get("msg_id");
        format = ICBCPayActivity.params.get("format");
        charset = ICBCPayActivity.params.get("charset");
        encryptType = ICBCPayActivity.params.get("encrypt_type");
        signType = ICBCPayActivity.params.get("sign_type");
        timestamp = ICBCPayActivity.params.get("timestamp");
        // Always the empty string, whatever the input holds.
        caCert = "";
        bizContent = ICBCPayActivity.params.get("biz_content");
        sign = ICBCPayActivity.params.get("sign");
        payResult = ICBCPayActivity.params.get("result");
        clientType = ICBCPayActivity.params.get("clientyype");

        Gson gson=new Gson();
        // biz_content must be JSON that PayArgs maps. payAmount is later passed to WXPayAPI.init,
        // while amount and shopName go to the screen.
        PayArgs payArgs=gson.fromJson(bizContent, PayArgs.class);
        payAmount = payArgs.getPayAmount();
        amount=payArgs.getAmount();
        shopName=payArgs.getShopName();

        AppLogger.d("payAmount------>%s", amount);
        AppLogger.d("shopName------>%s", shopName);

        AppLogger.d("appId------>%s", appId);
        AppLogger.d("msgId------>%s", msgId);
        AppLogger.d("tranData------>%s", bizContent);
        AppLogger.d("format------>%s", format);
        AppLogger.d("charset------>%s", charset);
        AppLogger.d("encryptType------>%s", encryptType);
        AppLogger.d("signType------>%s", signType);
        AppLogger.d("timestamp------>%s", timestamp);
        AppLogger.d("ca------>%s", caCert);
        AppLogger.d("merSignMsg------>%s", sign);
    }

    /**
     * Copies the ten arguments into a UnionPayReq and sends it through ICBCAPI. Only context comes
     * from the static fields; everything else comes from the caller.
     */
    public static void payWithIcbc(String appId, String msgId, String format, String charset, String encryptType,
            String signType, String timestamp, String caCert, String bizContent, String sign) {

        UnionPayReq request = new UnionPayReq();
        request.setAppId(appId);
        request.setMsgId(msgId);
        request.setFormat(format);
        request.setCharset(charset);
        request.setSignType(signType);
        request.setEncryptType(encryptType);
        request.setSign(sign);
        request.setCa(caCert);
        request.setTimestamp(timestamp);
        request.setBizContent(bizContent);

        ICBCAPI.getInstance().sendReq(context, request);
    }

    public static void payWithWeChat(String appId, String msgId, String format, String charset, String encryptType,
            String signType, String timestamp, String caCert, String bizContent, String sign) {

        // Initialised with the static payAmount, not a parameter, before the request is built.
        WXPayAPI.init(context, payAmount);

        UnionPayReq request = new UnionPayReq();
        request.setAppId(appId);
        request.setMsgId(msgId);
        request.setFormat(format);
        request.setCharset(charset);
        request.setSignType(signType);
        request.setEncryptType(encryptType);
        request.setSign(sign);
        request.setCa(caCert);
        request.setTimestamp(timestamp);
        request.setBizContent(bizContent);

        // context must be an Activity here, or the cast throws ClassCastException.
        WXPayAPI.getInstance().doSdk((Activity)context, request);
    }

    /**
     * Builds the same request as payWithIcbc. The outcome arrives later through the callback,
     * which only shows a toast.
     */
    public static void payWithAli(String appId, String msgId, String format, String charset, String encryptType,
            String signType, String timestamp, String caCert, String bizContent, String sign) {

        UnionPayReq request = new UnionPayReq();
        request.setAppId(appId);
        request.setMsgId(msgId);
        request.setFormat(format);
        request.setCharset(charset);
        request.setSignType(signType);
        request.setEncryptType(encryptType);
        request.setSign(sign);
        request.setCa(caCert);
        request.setTimestamp(timestamp);
        request.setBizContent(bizContent);

        AliPayAPI.getInstance().doSdk((Activity)context, request, new AliPayResultCallBack() {

            @Override
            public void onResp(String result) {
                // "9000" shows a success toast and "6001" a cancel toast. Any other string, null
                // included, shows the failure toast.
                if ("9000".equals(result)) {
                    Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
                } else if ("6001".equals(result)) {
                    Toast.makeText(context, "支付取消", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
