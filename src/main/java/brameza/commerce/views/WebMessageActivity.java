/*
 * Loads the url extra through loadPage and passes the token extra along; when there is no token
 * extra, null is passed.
 */
package brameza.commerce.views;

import android.os.Bundle;

/**
 * Web screen of the school's pages (account, answer, logout, messages, banners): extra url, and
 * token when the page must get a token other than the signed-in user's (the logout page gets the
 * old one).
 */
public class WebMessageActivity extends BaseWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPage(getIntent().getStringExtra("url"), getIntent().getStringExtra("token"));
    }
}
