/*
 * Reports whether a key's data is kept, e.g. "banner" checks pref bannerList.
 */
package brameza.commerce.utils;

public class CacheUtils {

    /**
     * Whether the data of key ("banner", "advert") is kept: the last reply stays in pref key + "List".
     */
    public static boolean isCached(String key) {
        return PrefsUtils.contains(key + "List");
    }
}
