// Stand-in for the Easemob (Hyphenate) chat SDK (not served by any registry): a chat message.
package com.hyphenate.chat;

public class EMMessage {
    private final long msgTime;

    EMMessage(long msgTime) {
        this.msgTime = msgTime;
    }

    public long getMsgTime() {
        return msgTime;
    }
}
