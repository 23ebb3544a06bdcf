/*
 * Builds the server addresses from one base URL read from the string resources: the numbered api
 * and request endpoints, the privacy page root and the WebSocket address. Every getter reads the
 * resource again through the application context, so none of them works before the application has
 * been created.
 */
package brameza.commerce.api;

import brameza.commerce.R;
import brameza.commerce.application.XuePayApplication;

/**
 * Addresses of the school's server. The base URL is the string resource base_url.
 */
public class ApiConfig {
    /**
     * Schools whose server is asked for the version directly (the others take it from the school config)
     */
    public static final String[] hostWhitelist = {"9911600"};

    public static String getBaseUrl() {
        // Needs XuePayApplication.onCreate to have run, because getContext returns null before
        // then.
        return XuePayApplication.getContext().getString(R.string.base_url);
    }

    public static String getApiUrl(int number) {
        // For example, number 42 gives the base URL followed by "/api/42"; getRequestUrl builds
        // its address the same way with "/request/".
        return getBaseUrl() + "/api/" + number;
    }

    public static String getRequestUrl(int number) {
        return getBaseUrl() + "/request/" + number;
    }

    public static String getPrivacyBaseUrl() {
        return getBaseUrl() + "/privacy/";
    }

    /**
     * The push channel of the payment code: the same host and port as the base URL, path /ws.
     */
    public static String getWebSocketUrl() {
        // Only a leading "http" is swapped, so an "https" base becomes "wss" and an "http" base
        // becomes "ws"; then "/ws" is appended.
        return getBaseUrl().replaceFirst("^http", "ws") + "/ws";
    }
}
