/*
 * Builds the shared request parameters (school id, device, version, user credentials) and posts
 * forms through HttpClient. It turns the reply's IsSucceed envelope into a ResponseCallback code.
 * The package-private helpers serve the other net classes, and buildQuery gives the same school
 * and device data as a URL query.
 */
package brameza.commerce.net;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.brameza.xuepay.util.ConfigManagerImpl;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import brameza.commerce.application.XuePayApplication;
import brameza.commerce.network.HttpClient;
import brameza.commerce.network.JsonResponseListener;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.utils.StringUtils;

/**
 * The parameters every request to the school's server carries, and the common way of posting them.
 */
public class RequestParams {
    /**
     * Result passed with code 1 whenever no reply arrives; AccountRefresher sends it too.
     */
    static final String NETWORK_ERROR = "网络异常";

    /**
     * @return schoolid, clientType, deviceid and version as a URL-encoded query
     */
    public static String buildQuery() {
        Context context = XuePayApplication.getContext();
        // Insertion order fixes the query order: schoolid, clientType, deviceid, version.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("schoolid", schoolId());
        params.put("clientType", "android");
        params.put("deviceid", new ConfigManagerImpl(context).getDeviceId());
        params.put("version", String.valueOf(versionCode()));
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Values are URL-encoded and keys are not. For example, school 12, device abc and
                // version 3 give schoolid=12&clientType=android&deviceid=abc&version=3. A null
                // value is sent as empty.
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this is not expected to run.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    /**
     * The school picked in the school list, else the app's default school.
     */
    static String schoolId() {
        String schoolId = PrefsUtils.getString("School_id");
        // A missing or empty pref falls back to the fixed default id.
        return StringUtils.isEmpty(schoolId) ? "9911600" : schoolId;
    }

    static int versionCode() {
        Context context = XuePayApplication.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup yields version 0.
            return 0;
        }
    }

    /**
     * sno and cometicket of the signed-in user.
     */
    static Map<String, String> userParams() {
        // A new map on each call, so callers may add their own keys; getCurrentUser() is
        // dereferenced, so a current user object must exist.
        Map<String, String> params = new HashMap<>();
        params.put("sno", AccountManager.getInstance().getCurrentUser().getUserSno());
        params.put("cometicket", AccountManager.getInstance().getCometTicket());
        return params;
    }

    /**
     * Posts the form; a reply with IsSucceed true gives code 0 and its Obj, a refused reply code 1 and its Msg,
     * no reply code 1 and a network message. The type is always 0.
     */
    static void post(String url, Map<String, String> params, final ResponseCallback callback) {
        HttpClient.request(Request.Method.POST, url, params, new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                if (json.optBoolean("IsSucceed")) {
                    // Obj may be any JSON value, or null when absent, so callers check its type
                    // with instanceof.
                    callback.onResult(0, 0, json.opt("Obj"));
                } else {
                    String msg = json.optString("Msg");
                    // An empty or missing Msg becomes "request error".
                    callback.onResult(0, 1, StringUtils.isEmpty(msg) ? "request error" : msg);
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                callback.onResult(0, 1, NETWORK_ERROR);
            }
        });
    }
}
