/*
 * Callback pair for HttpClient: onSuccess gets a parsed JSON object, and onFailure gets network
 * and parse errors alike.
 */
package brameza.commerce.network;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Receives the JSON reply of an {@link HttpClient} request on the main thread.
 */
public interface JsonResponseListener {
    void onSuccess(JSONObject response);

    void onFailure(VolleyError error);
}
