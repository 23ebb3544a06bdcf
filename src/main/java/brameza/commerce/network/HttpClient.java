/*
 * Sends each request as a Volley form request on a single, lazily created queue and parses the
 * body into a JSONObject. Network errors and parse errors both reach the listener's onFailure, and
 * parsed replies reach onSuccess. Caching is turned off for every request.
 */
package brameza.commerce.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import brameza.commerce.application.XuePayApplication;

/**
 * Sends form requests through one Volley queue and hands the JSON reply to the listener on the main thread.
 */
public class HttpClient {
    private static RequestQueue queue;

    /**
     * Synchronized so two first callers cannot create two queues.
     */
    private static synchronized RequestQueue getQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(XuePayApplication.getContext());
        }
        return queue;
    }

    public static void request(int method, String url, final Map<String, String> params,
                               final JsonResponseListener listener) {
        Request<JSONObject> request = new Request<JSONObject>(method, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as the form body of POST requests.
                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The charset comes from the Content-Type header, or UTF-8 when the header
                    // names none.
                    String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException | JSONException e) {
                    // A bad charset or a body that is not a JSON object becomes a ParseError,
                    // which reaches onFailure.
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(JSONObject response) {
                listener.onSuccess(response);
            }
        };
        // No response cache, so every call goes to the network.
        request.setShouldCache(false);
        getQueue().add(request);
    }
}
