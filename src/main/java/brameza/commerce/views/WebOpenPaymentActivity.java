/*
 * Loads the base URL's /PPage/Payment page with the param extra appended verbatim as the query
 * string, so the caller must pass it already in key=value form.
 */
package brameza.commerce.views;

import android.os.Bundle;

import brameza.commerce.api.ApiConfig;

/**
 * Payment page of a scanned code: the school's payment page with extra param (account, sno and
 * the scanned content).
 */
public class WebOpenPaymentActivity extends BaseWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView.loadUrl(ApiConfig.getBaseUrl() + "/PPage/Payment?" + getIntent().getStringExtra("param"));
    }
}
