/*
 * Sets the title when the title extra is not empty, then loads the address made by joining
 * baseurl, param1 and param in that order with nothing added between them. An absent extra enters
 * the string as "null".
 */
package brameza.commerce.views;

import android.os.Bundle;

import brameza.commerce.utils.StringUtils;

/**
 * Web screen of a home app or news item: the page is baseurl + param1 + param; extra title names it.
 */
public class WebOpenBeanAppActivity extends BaseWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (!StringUtils.isEmpty(title)) {
            setTitleText(title);
        }
        webView.loadUrl(getIntent().getStringExtra("baseurl") + getIntent().getStringExtra("param1")
                + getIntent().getStringExtra("param"));
    }
}
