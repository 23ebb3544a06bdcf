// Stand-in for the SwiftPass payment SDK (not served by any registry): its trade type constant.
package com.switfpass.pay;

public class MainApplication {
    public static final String WX_APP_TYPE = "WX_APP";
}
