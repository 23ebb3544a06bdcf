/*
 * Hosts web pages under a title bar. loadPage opens a page, posting the user's ticket when there
 * is one. The title follows the document unless a subclass has fixed it, and back walks the
 * WebView history first. Intercepted login answers either open MainActivity, close the screen, or
 * change nothing. Scanner results come back through onActivityResult and are passed to the page as
 * a URL load or a JavaScript call.
 */
package brameza.commerce.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import brameza.commerce.R;
import brameza.commerce.component.LoadingDialog;
import brameza.commerce.model.UserMe;
import brameza.commerce.net.AccountManager;
import brameza.commerce.net.LoginController;
import brameza.commerce.utils.StringUtils;

/**
 * Base of the web screens: a title bar and a WebView with JavaScript on and the page's bridge
 * (JSOpenPageInterface, "AndroidFunc"). A page that goes to a "brameza2m" address is the login
 * page's answer and is handed to LoginController.
 */
public class BaseWebActivity extends BaseActivity {

    /** Request code of the scanner opened by the page (JSOpenPageInterface.openScanFunction / OpenScan). */
    private static final int REQUEST_SCAN = 100;

    /**
     * Protected so that subclasses can load or script pages; it is null until onCreate has run.
     */
    protected WebView webView;
    protected LoadingDialog progressDialog;
    private TextView titleView;
    /**
     * Set by setTitleText and never reset, so later page titles are ignored for the rest of the
     * screen's life.
     */
    private boolean fixedTitle;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_web);
        titleView = (TextView) findViewById(R.id.web_title);
        findViewById(R.id.web_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        progressDialog = new LoadingDialog(this);
        webView = (WebView) findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The bridge object gets this activity and the WebView, and is exposed under
        // JSOpenPageInterface.FUNC_PTR to every page loaded here.
        webView.addJavascriptInterface(new JSOpenPageInterface(this, webView), JSOpenPageInterface.FUNC_PTR);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (!fixedTitle) {
                    titleView.setText(title);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every other address itself.
                if (!url.contains("brameza2m")) {
                    return false;
                }
                // Result 0 opens MainActivity and closes this screen, 1 only closes it, and any
                // other value leaves the screen as it is. True is returned in every case, so the
                // WebView never loads this address.
                int result = LoginController.getInstance().handleLoginUri(url);
                if (result == 0) {
                    startActivity(MainActivity.class);
                    finish();
                } else if (result == 1) {
                    finish();
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Nothing in this class shows the dialog; here it is only dismissed after each
                // page load.
                progressDialog.dismiss();
            }
        });
    }

    /** Shows the given title instead of the page's own. */
    protected void setTitleText(String title) {
        fixedTitle = true;
        titleView.setText(title);
    }

    /** Colours the title bar, e.g. "#1E90FF" or "1E90FF"; a colour that does not parse is left out. */
    protected void setTitleColor(String color) {
        try {
            // Color.parseColor also accepts names such as red and #AARRGGBB values.
            findViewById(R.id.web_title_bar).setBackgroundColor(Color.parseColor(color.startsWith("#") ? color : "#" + color));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the page; with a token (the given one, else the signed-in user's) the page is posted
     * cometicket and sno, the way the school's pages take the user.
     */
    protected void loadPage(String url, String token) {
        // The user is read even when a token is passed, because sno always comes from the user.
        UserMe user = AccountManager.getInstance().getCurrentUser();
        if (StringUtils.isEmpty(token)) {
            token = user.getToken();
        }
        // A token of 0 is treated like no token, and the page loads with a plain GET.
        if (StringUtils.isEmpty(token) || token.equals("0")) {
            webView.loadUrl(url);
            return;
        }
        try {
            // Both values are URL-encoded as a form body; for example, the token a+b gives
            // cometicket=a%2Bb.
            String data = "cometicket=" + URLEncoder.encode(token, "UTF-8")
                    + "&sno=" + URLEncoder.encode(user.getUserSno(), "UTF-8");
            webView.postUrl(url, data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available, so this fallback exists only for the checked exception.
            webView.loadUrl(url);
        }
    }

    /**
     * The scanner's text goes back to the page that asked for it: TYPE URL loads the page's URL
     * with the text appended; TYPE BID calls the page's onScanResult(bid, text).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancelled scans and results with no data are ignored.
        if (requestCode != REQUEST_SCAN || resultCode != RESULT_OK || data == null) {
            return;
        }
        String result = data.getStringExtra("result");
        if ("BID".equals(data.getStringExtra("TYPE"))) {
            // JSONObject.quote turns each value into a quoted and escaped string literal, so a
            // scan containing a quote cannot break the JavaScript call.
            webView.loadUrl("javascript:onScanResult(" + JSONObject.quote(data.getStringExtra("BID"))
                    + "," + JSONObject.quote(result) + ")");
        } else if (!StringUtils.isEmpty(data.getStringExtra("URL"))) {
            // The scan text is appended raw, so the page's URL must end where the value belongs,
            // e.g. a URL ending in ?code= followed by the text.
            webView.loadUrl(data.getStringExtra("URL") + result);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy, so a dialog still showing does not outlive its window.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
