// Stand-in for the JPush SDK (not served by any registry): the push service is not on this machine, so this
// keeps the alias and tags of this device in its own preferences and answers the callback with 0 (success).
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
    private static final String PREFS = "jpush_stand_in";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        // Unlike the JPush SDK, which reports the outcome of a tag request to the app's
        // JPushMessageReceiver and uses the sequence number to match it, this stub ignores the
        // sequence and reports nothing.
        prefs(context).edit().putStringSet("tags", new HashSet<>(tags)).apply();
    }

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        prefs(context).edit().putString("alias", alias).apply();
        if (callback != null) {
            // Here the callback runs at once on the calling thread with 0, whereas JPush calls
            // back only after its server has answered.
            callback.gotResult(0, alias, prefs(context).getStringSet("tags", new HashSet<String>()));
        }
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove("alias").apply();
    }

    public static void cleanTags(Context context, int sequence) {
        prefs(context).edit().remove("tags").apply();
    }
}
