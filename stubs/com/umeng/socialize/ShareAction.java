// Stand-in for the Umeng share SDK (not served by any registry): the share action. open() hands on to
// Android's ACTION_SEND chooser with the page's title, description and URL; the chooser offers every app that
// takes text (the display list is kept for the listener's answers).
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private UMWeb web;
    private SHARE_MEDIA[] targets = new SHARE_MEDIA[0];
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... targets) {
        this.targets = targets;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Only onError ever reaches the listener here, when no app takes the text; Umeng also calls
     * onStart, onResult and onCancel, and shares the thumb.
     */
    public void open() {
        String text = web.description.isEmpty() ? web.url : web.description + "\n" + web.url;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, web.title);
        send.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(Intent.createChooser(send, web.title));
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(targets.length > 0 ? targets[0] : null, e);
            }
        }
    }
}
