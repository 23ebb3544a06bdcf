// Stand-in for the Umeng share SDK (not served by any registry): the share targets the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, WEIXIN, WEIXIN_CIRCLE
}
