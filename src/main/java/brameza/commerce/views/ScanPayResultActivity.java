/*
 * Shows a pushed payment result on the shared result layout. The title is the coupon one only when
 * payType is exactly COUPON; null or any other value gives the general pay title. The body is the
 * PayResult text, and done finishes.
 */
package brameza.commerce.views;

import android.os.Bundle;
import android.widget.TextView;

import brameza.commerce.R;

/**
 * The result the backend pushed for a shown code (extras PayResult, payType).
 */
public class ScanPayResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_result);
        ((TextView) findViewById(R.id.tv_result_title)).setText("COUPON".equals(getIntent().getStringExtra("payType"))
                ? R.string.pay_result_coupon : R.string.pay_result_title);
        ((TextView) findViewById(R.id.tv_result)).setText(getIntent().getStringExtra("PayResult"));
        findViewById(R.id.btn_result_done).setOnClickListener(v -> finish());
    }
}
