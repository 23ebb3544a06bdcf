/*
 * Takes the page address from the start intent and hands it to the inherited web screen through
 * getPageUrl.
 */
package com.brameza.xuepay.cordova;

import brameza.commerce.utils.StringUtils;
import brameza.commerce.views.WebBaseActivity;

/**
 * Screen of the pages marked CordovaPlugIn=1. The Cordova framework is not part of this app: the
 * page runs in the plain web screen. It gets url (the page's bridge) or baseurl + param1 + param
 * (the home screen's apps).
 */
public class MyCordovaWebViewActivity extends WebBaseActivity {

    @Override
    protected String getPageUrl() {
        String url = getIntent().getStringExtra("url");
        // A non-empty url extra wins. Otherwise the three extras are joined in order, with no
        // separator between them.
        if (!StringUtils.isEmpty(url)) {
            return url;
        }
        return getIntent().getStringExtra("baseurl") + getIntent().getStringExtra("param1")
                + getIntent().getStringExtra("param");
    }
}
