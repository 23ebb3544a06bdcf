/*
 * Loads the bank pay page and takes over its link handling. Links starting with http stay in the
 * WebView. Any other scheme goes to the system as a view intent so the bank app can open it. When
 * no app can take it, the downloadUrl extra is opened instead.
 */
package brameza.commerce.views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * ABC bank pay in the web, opened when the bank app is not installed (JSOpenPageInterface.openABCPay):
 * extras url (the pay page) and downloadUrl (where the bank app is got); a link of the page to the
 * bank app opens the app, else downloadUrl. Extra title (the pay's token answer address) is the
 * pay page's business and is not read here.
 */
public class WebABCPayActivity extends BaseWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is set before loadUrl, so links on the very first page already follow this
        // rule.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This covers both http and https; returning false lets the WebView load the page
                // itself.
                if (url.startsWith("http")) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // This is the fallback when no installed app handles the scheme. The link is
                    // consumed either way, so the WebView never tries to load the non-web URL.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("downloadUrl"))));
                }
                return true;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
