/*
 * Loads a URL into the given WebView, passing it on unchanged.
 */
package brameza.commerce.utils;

import android.webkit.WebView;

public class WebViewUtils {

    public static void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }
}
