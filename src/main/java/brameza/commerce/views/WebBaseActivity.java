/*
 * A generic web screen. It applies an optional title text and title colour from the extras, then
 * loads the page either through loadPage or with a plain loadUrl. While it is in front it is
 * registered on the default EventBus, so the page's alipay start event can replace the content.
 * Subclasses change the address by overriding getPageUrl.
 */
package brameza.commerce.views;

import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import brameza.commerce.utils.StringUtils;

/**
 * Web screen opened by the page's bridge (openPage, openTitlePage): extras url, isPost (the page is
 * posted the user's token), titletext, titlecolor.
 */
public class WebBaseActivity extends BaseWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String titleText = getIntent().getStringExtra("titletext");
        // An absent or empty extra leaves the title (and, below, the colour) untouched.
        if (!StringUtils.isEmpty(titleText)) {
            setTitleText(titleText);
        }
        String titleColor = getIntent().getStringExtra("titlecolor");
        if (!StringUtils.isEmpty(titleColor)) {
            setTitleColor(titleColor);
        }
        String url = getPageUrl();
        // The posted route calls loadPage with a null token argument. Without isPost, the URL is
        // loaded as a plain GET.
        if (getIntent().getBooleanExtra("isPost", false)) {
            loadPage(url, null);
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * This is the one place the address is read, so a subclass can override it without copying
     * onCreate.
     */
    protected String getPageUrl() {
        return getIntent().getStringExtra("url");
    }

    /** The page's alipay start (JSOpenPageInterface.SynObject): its text is a page or an address to open. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAliPayInit(JSOpenPageInterface.AliPayInitEvent event) {
        // Text starting with http is an address to go to. Anything else is taken as HTML and
        // rendered in place with a null base URL.
        if (event.text.startsWith("http")) {
            webView.loadUrl(event.text);
        } else {
            webView.loadDataWithBaseURL(null, event.text, "text/html", "UTF-8", null);
        }
    }

    /** Only the screen in front takes the page's alipay start. */
    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause mirrors registering after super.onResume. A paused
        // screen then never gets the event, and register is never called twice on the next resume.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }
}
