// Stand-in for the Easemob (Hyphenate) chat SDK (not served by any registry): the answer to a chat request.
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onProgress(int progress, String status);

    void onError(int code, String message);
}
