/*
 * Fetches the user's pay accounts and payment codes over HTTP and keeps one JSON reply per
 * pay-type key in prefs. Its BARCODE array is used up one code at a time. loadPayList stores the
 * whole reply, loadBarcodes swaps only the BARCODE array into that stored reply, onBarcodeShown
 * drops the head code, and getCachedBarcodes reads what is left. refreshBarcodes and refresh call
 * the two loaders with a callback that ignores results, so they only update the cache. Every reply
 * is checked against the session value captured when it was sent, so stop() silences requests
 * still in flight.
 */
package brameza.commerce.net;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import brameza.commerce.api.ApiConfig;
import brameza.commerce.model.PayListModel;
import brameza.commerce.network.HttpClient;
import brameza.commerce.network.JsonResponseListener;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.utils.StringUtils;

/**
 * The user's pay accounts and payment codes. The last pay-list reply of a pay type is kept in prefs
 * (loadBarCodeFKM for HOME, loadBarCode otherwise); its BARCODE array is the cache of codes not shown yet.
 */
public class AccountRefresher {
    /**
     * Eager single instance, so the session counter and the pref caches are shared by every
     * caller.
     */
    private static final AccountRefresher instance = new AccountRefresher();

    /**
     * No-op callback for background refreshes: the loaders still write the cache, and only the
     * result is discarded.
     */
    private static final ResponseCallback IGNORE = new ResponseCallback() {
        @Override
        public void onResult(int type, int code, Object result) {
        }
    };

    /**
     * Raised by {@link #stop()}: replies to requests sent before it are dropped.
     */
    private int session;

    private AccountRefresher() {
    }

    public static AccountRefresher getInstance() {
        return instance;
    }

    /**
     * Loads the pay accounts: code 0 with List&lt;PayListModel&gt;, 1 with a message when there is no reply,
     * 2 with the refusal as a Gson JsonObject (errmsg).
     */
    public void loadPayList(final String payType, final ResponseCallback callback) {
        Map<String, String> params = RequestParams.userParams();
        params.put("schoolid", RequestParams.schoolId());
        params.put("payType", payType);
        // Snapshot of the session; both reply handlers compare it to the current value, so a
        // stop() between sending and replying makes success and failure alike do nothing.
        final int sent = session;
        HttpClient.request(Request.Method.POST, ApiConfig.getApiUrl(40), params, new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                if (sent != session) {
                    return;
                }
                if (json.optBoolean("IsSucceed")) {
                    // The whole reply is kept, not just Obj, so a top-level BARCODE array in it
                    // becomes the code cache read by getCachedBarcodes.
                    PrefsUtils.putString(cacheKey(payType), json.toString());
                    List<PayListModel> payList = new ArrayList<>();
                    JSONArray objs = json.optJSONArray("Obj");
                    // A missing Obj array gives an empty list rather than a refusal.
                    for (int i = 0; objs != null && i < objs.length(); i++) {
                        payList.add(new PayListModel(objs.optJSONObject(i)));
                    }
                    callback.onResult(0, 0, payList);
                } else {
                    // The refusal is re-parsed into a Gson object, so the result's type depends on
                    // code and callers must cast by it.
                    callback.onResult(0, 2, JsonParser.parseString(json.toString()).getAsJsonObject());
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                if (sent == session) {
                    callback.onResult(0, 1, RequestParams.NETWORK_ERROR);
                }
            }
        });
    }

    /**
     * Loads fresh codes of one account from barcodeUrl (on the server) or else api 41: code 0 with
     * List&lt;String&gt; (pref EXPIRES gets their lifetime in seconds), the refusal's errcode with its message,
     * 1 with a message when there is no reply.
     */
    public void loadBarcodes(String quanId, String value, String barcodeUrl, final String payType, int index,
                             final ResponseCallback callback) {
        Map<String, String> params = RequestParams.userParams();
        // A null quanId is sent as an empty string rather than left out of the form.
        params.put("quanid", quanId == null ? "" : quanId);
        params.put("value", value);
        params.put("payType", payType);
        // barcodeUrl is appended to the base URL as it is, with no separator added; a null or
        // empty one falls back to api 41.
        String url = StringUtils.isEmpty(barcodeUrl) ? ApiConfig.getApiUrl(41) : ApiConfig.getBaseUrl() + barcodeUrl;
        final int sent = session;
        HttpClient.request(Request.Method.POST, url, params, new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                if (sent != session) {
                    return;
                }
                JSONObject obj = json.optJSONObject("Obj");
                // A success flag without an Obj object counts as a refusal and takes the errcode
                // path, which defaults to code 2.
                if (json.optBoolean("IsSucceed") && obj != null) {
                    JSONArray codes = obj.optJSONArray("BARCODE");
                    // A reply without BARCODE still replaces the cache, with an empty array, so
                    // the old codes are cleared.
                    if (codes == null) {
                        codes = new JSONArray();
                    }
                    // Stored as text; an absent EXPIRES writes an empty string over the previous
                    // value.
                    PrefsUtils.putString("EXPIRES", obj.optString("EXPIRES"));
                    // Only BARCODE is replaced in the kept reply, so the pay-list fields saved by
                    // loadPayList survive; with nothing kept, the new entry holds only BARCODE.
                    JSONObject cached = cachedReply(payType);
                    try {
                        cached.put("BARCODE", codes);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    PrefsUtils.putString(cacheKey(payType), cached.toString());
                    callback.onResult(0, 0, toList(codes));
                } else {
                    // The message falls back from errmsg to Msg, then to an empty string.
                    String msg = json.optString("errmsg", json.optString("Msg"));
                    callback.onResult(0, json.optInt("errcode", 2), msg);
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                if (sent == session) {
                    callback.onResult(0, 1, RequestParams.NETWORK_ERROR);
                }
            }
        });
    }

    /**
     * @return the kept codes of the pay type not shown yet (empty when none)
     */
    public List<String> getCachedBarcodes(String payType) {
        // A missing cache or a missing BARCODE array yields an empty list, never null.
        return toList(cachedReply(payType).optJSONArray("BARCODE"));
    }

    /**
     * A code was shown: the oldest kept code leaves the cache.
     */
    public void onBarcodeShown(String payType) {
        JSONObject cached = cachedReply(payType);
        JSONArray codes = cached.optJSONArray("BARCODE");
        // Removes the head, e.g. [a, b, c] becomes [b, c] and is written back; nothing is written
        // when the array is missing or empty.
        if (codes != null && codes.length() > 0) {
            codes.remove(0);
            PrefsUtils.putString(cacheKey(payType), cached.toString());
        }
    }

    /**
     * Fetches fresh codes into the cache: those of the account the screens show first (BARCODELIST's first
     * entry), else the pay list again, whose reply brings the codes of its first account.
     */
    public void refreshBarcodes(String payType) {
        try {
            String kept = PrefsUtils.getString("BARCODELIST");
            // If BARCODELIST does not parse or has no object at index 0, the JSONException sends
            // control to the pay-list reload below.
            PayListModel shown = new PayListModel(new JSONArray(kept).getJSONObject(0));
            // quanId is fixed to "0" and the result is ignored, so only the cache update inside
            // loadBarcodes has an effect.
            loadBarcodes("0", shown.getValue(), shown.getBarcodeUrl(), payType, 0, IGNORE);
        } catch (JSONException e) {
            loadPayList(payType, IGNORE);
        }
    }

    /**
     * The user's account changed: renews the kept codes of the payment code.
     */
    public void refresh() {
        refreshBarcodes("HOME");
    }

    /**
     * Signed out: replies still on the way are dropped.
     */
    public void stop() {
        session++;
    }

    private static String cacheKey(String payType) {
        // HOME has its own key; every other pay type shares loadBarCode, so their caches overwrite
        // one another.
        return "HOME".equals(payType) ? "loadBarCodeFKM" : "loadBarCode";
    }

    private static JSONObject cachedReply(String payType) {
        String cached = PrefsUtils.getString(cacheKey(payType));
        try {
            // Missing, empty or unparsable entries give a fresh empty object. Each call parses
            // anew, so a change counts only once it is written back under cacheKey.
            return StringUtils.isEmpty(cached) ? new JSONObject() : new JSONObject(cached);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static List<String> toList(JSONArray codes) {
        List<String> list = new ArrayList<>();
        // Null input gives an empty list; elements are read with optString.
        for (int i = 0; codes != null && i < codes.length(); i++) {
            list.add(codes.optString(i));
        }
        return list;
    }
}
