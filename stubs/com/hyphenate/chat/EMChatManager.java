// Stand-in for the Easemob (Hyphenate) chat SDK (not served by any registry): the conversations of this
// device, kept in memory (no chat server here).
package com.hyphenate.chat;

import java.util.Hashtable;
import java.util.Map;

public class EMChatManager {
    private final Map<String, EMConversation> conversations = new Hashtable<>();

    public void loadAllConversations() {
        // Conversations live in memory only; there is no local store to load them from.
    }

    public Map<String, EMConversation> getAllConversations() {
        return conversations;
    }
}
