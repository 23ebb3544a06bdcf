/*
 * Adds an MD5 signature of the sorted parameters to the map it is given.
 */
package brameza.commerce.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs request params: "sign" = MD5 (lowercase hex) of the key=value pairs sorted by key and joined by '&',
 * the key "sign" left out. The backend checks it the same way.
 */
public class ParamSigner {

    public static HashMap<String, String> sign(HashMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // TreeMap sorts keys in string order, so {b=2, a=1} signs "a=1&b=2" whatever the HashMap
        // order.
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if ("sign".equals(e.getKey())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Values go in raw: they are not URL-encoded, and null becomes "null".
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        // The caller's map is changed and returned, and an earlier sign is overwritten.
        params.put("sign", StringUtils.digest("MD5", sb.toString()));
        return params;
    }
}
