// Stand-in for the Umeng share SDK (not served by any registry): the picture of a shared page (its URL).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }
}
