/*
 * Fetches offline codes for an account and stores the server's Obj array as JSON text in
 * preferences, then turns that text back into a list of strings. loadCodes returns at once: a
 * success overwrites the stored set, while a failed request or an unsuccessful reply keeps the old
 * one. getCodes reads only the preference, so it works offline.
 */
package brameza.commerce.views.offlineqrcode;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import brameza.commerce.api.ApiConfig;
import brameza.commerce.model.UserMe;
import brameza.commerce.network.HttpClient;
import brameza.commerce.network.JsonResponseListener;
import brameza.commerce.utils.PrefsUtils;

/**
 * Offline payment codes: fetched while online (api 47) and kept in pref offlineQrCodes, so the
 * code screen can show one without a network.
 */
public class OfflineQrCodeManager {

    private static final String KEY_CODES = "offlineQrCodes";
    /**
     * The instance is built eagerly, so getInstance needs no locking.
     */
    private static final OfflineQrCodeManager INSTANCE = new OfflineQrCodeManager();

    public static OfflineQrCodeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sends the stored user's sno, their token as cometicket, and the account. Nothing is reported
     * back to the caller.
     */
    public void loadCodes(String account) {
        UserMe user = UserMe.load();
        Map<String, String> params = new HashMap<>();
        params.put("sno", user.getUserSno());
        params.put("cometicket", user.getToken());
        params.put("account", account);
        HttpClient.request(Request.Method.POST, ApiConfig.getApiUrl(47), params, new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray codes = response.optJSONArray("Obj");
                // Both IsSucceed true and an Obj array are required; otherwise nothing is written.
                if (response.optBoolean("IsSucceed") && codes != null) {
                    PrefsUtils.putString(KEY_CODES, codes.toString());
                }
            }

            // Failures are ignored, so any earlier codes stay in place.
            @Override
            public void onFailure(VolleyError error) {
            }
        });
    }

    /** The kept codes, oldest first; empty when none were fetched. */
    public List<String> getCodes() {
        List<String> codes = new ArrayList<>();
        // This starts as an empty array, so a missing or unparsable preference gives an empty list
        // instead of an exception.
        JSONArray array = new JSONArray();
        try {
            array = new JSONArray(PrefsUtils.getString(KEY_CODES));
        } catch (Exception e) {
            // nothing kept yet
        }
        for (int i = 0; i < array.length(); i++) {
            // Each entry is read with optString, so a number in the array comes back as its text.
            codes.add(array.optString(i));
        }
        return codes;
    }
}
