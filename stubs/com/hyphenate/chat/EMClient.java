// Stand-in for the Easemob (Hyphenate) chat SDK (not served by any registry): the chat server is not on this
// machine. Sign-in fails on an empty id or password, else succeeds; conversations are kept in memory.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

public class EMClient {
    private static final EMClient INSTANCE = new EMClient();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final EMChatManager chatManager = new EMChatManager();
    private String currentUser;

    public static EMClient getInstance() {
        return INSTANCE;
    }

    /**
     * Here the callback runs at once on the calling thread; the Hyphenate SDK calls back later
     * from its own thread.
     */
    public void login(String id, String password, EMCallBack callback) {
        if (id == null || id.isEmpty() || password == null || password.isEmpty()) {
            callback.onError(1, "empty id or password");
            return;
        }
        currentUser = id;
        callback.onSuccess();
    }

    public void logout(boolean unbindToken, EMCallBack callback) {
        currentUser = null;
        chatManager.getAllConversations().clear();
        callback.onSuccess();
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }
}
