// Stand-in for the Umeng share SDK (not served by any registry), under the name the caller uses: the share
// action. e() hands on to Android's ACTION_SEND chooser with the page's title, description and URL; the
// chooser offers every app that takes text (the named targets are kept for the listener's answers).
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.f_2;

public class c_2 {
    private final Activity activity;
    private f_2 web;
    private SHARE_MEDIA[] targets = new SHARE_MEDIA[0];
    private h listener;

    public c_2(Activity activity) {
        this.activity = activity;
    }

    public c_2 a(f_2 web) {
        this.web = web;
        return this;
    }

    public c_2 a(SHARE_MEDIA... targets) {
        this.targets = targets;
        return this;
    }

    public c_2 a(h listener) {
        this.listener = listener;
        return this;
    }

    public void e() {
        String text = web.description.isEmpty() ? web.url : web.description + "\n" + web.url;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, web.title);
        send.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(Intent.createChooser(send, web.title));
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.a(targets.length > 0 ? targets[0] : null, e);
            }
        }
    }
}
