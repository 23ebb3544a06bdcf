// Stand-in for the Easemob (Hyphenate) chat SDK (not served by any registry): groups; there are none here.
package com.hyphenate.chat;

public class EMGroupManager {
    public void loadAllGroups() {
        // No chat server here, so there are no groups to load.
    }
}
