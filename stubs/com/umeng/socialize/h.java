// Stand-in for the Umeng share SDK (not served by any registry), under the name the caller uses: the share
// listener: a(media) start, a(media, error) failure, onCancel(media), b(media) result.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface h {
    void a(SHARE_MEDIA media);

    void a(SHARE_MEDIA media, Throwable error);

    void onCancel(SHARE_MEDIA media);

    void b(SHARE_MEDIA media);
}
