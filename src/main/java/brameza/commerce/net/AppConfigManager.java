/*
 * Loads the school's configuration and app list from the server, keeps the config JSON in prefs
 * and serves it through the shared config model. The private constructor restores the last kept
 * config, so config can be used before any reply arrives. refresh then replaces the config, the
 * pref flags and the app list together, and announces the change to registered listeners and on
 * the event bus as a sticky event. getLogoUrl and requestVersionCached read the raw JSON set by
 * the same setConfig call that builds config.
 */
package brameza.commerce.net;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import brameza.commerce.api.ApiConfig;
import brameza.commerce.model.AppBean;
import brameza.commerce.model.SchoolProfileModel;
import brameza.commerce.model.VersionBean;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.utils.StringUtils;
import brameza.commerce.views.newhome.HomeFragment3;

/**
 * The school's configuration and app list. The config JSON is kept in pref schoolConfig
 * (read back by SchoolProfileModel.getSchoolConfig()).
 */
public class AppConfigManager {
    /**
     * Built at class load, which already reads pref schoolConfig.
     */
    private static final AppConfigManager instance = new AppConfigManager();

    /**
     * The school's configuration, never null (empty values until the first refresh)
     */
    public SchoolProfileModel config;

    /**
     * Raw JSON behind config; it is never null because every path goes through setConfig with a
     * non-null object.
     */
    private JSONObject configJson;

    private final List<AppBean> appList = new ArrayList<>();

    /**
     * Copy-on-write, so a listener may register or unregister from inside onResult without
     * breaking the loop in notifyListeners.
     */
    private final List<ResponseCallback> listeners = new CopyOnWriteArrayList<>();

    private AppConfigManager() {
        JSONObject kept;
        try {
            // A missing or corrupt kept config becomes an empty object, which leaves config with
            // empty values.
            kept = new JSONObject(PrefsUtils.getString("schoolConfig"));
        } catch (JSONException e) {
            kept = new JSONObject();
        }
        setConfig(kept);
    }

    public static AppConfigManager getInstance() {
        return instance;
    }

    /**
     * Loads the config and the app list, then tells the listeners: type 0 (apps), 5 (menus), 7 (theme),
     * 10 (language), and posts a sticky HomeFragment3.ConfigChangedEvent. Without a reply the listeners get
     * type 0 with code 1 and a message.
     */
    public void refresh() {
        Map<String, String> params = new HashMap<>();
        params.put("schoolid", RequestParams.schoolId());
        RequestParams.post(ApiConfig.getApiUrl(43), params, new ResponseCallback() {
            @Override
            public void onResult(int type, int code, Object result) {
                // On failure the kept config and app list stay as they were. The post's message is
                // passed on, or "request error" when Obj was not an object.
                if (code != 0 || !(result instanceof JSONObject)) {
                    notifyListeners(0, 1, code != 0 ? result : "request error");
                    return;
                }
                JSONObject obj = (JSONObject) result;
                JSONObject json = obj.optJSONObject("config");
                // A reply without config saves and applies an empty config, which wipes the
                // previous one.
                if (json == null) {
                    json = new JSONObject();
                }
                PrefsUtils.putString("schoolConfig", json.toString());
                // These two flags are also copied to their own prefs as strings, empty when
                // absent.
                PrefsUtils.putString("isNewPayment", json.optString("isNewPayment"));
                PrefsUtils.putString("is_support_offline_qr_code", json.optString("is_support_offline_qr_code"));
                setConfig(json);

                // The list is replaced wholesale; a reply without apps leaves it empty.
                appList.clear();
                JSONArray apps = obj.optJSONArray("apps");
                for (int i = 0; apps != null && i < apps.length(); i++) {
                    appList.add(new AppBean(apps.optJSONObject(i)));
                }
                // Each listener gets all four calls in this order, after the config and apps are
                // already updated.
                notifyListeners(0, 0, null);
                notifyListeners(5, 0, null);
                notifyListeners(7, 0, null);
                notifyListeners(10, 0, null);
                // Sticky, so a subscriber that registers after this refresh still receives the
                // latest event.
                EventBus.getDefault().postSticky(new HomeFragment3.ConfigChangedEvent());
            }
        });
    }

    /**
     * @return a copy of the school's apps from the last refresh
     */
    public List<AppBean> getAppList() {
        // Callers get a copy, so they cannot change the list kept here.
        return new ArrayList<>(appList);
    }

    public void registerListener(ResponseCallback listener) {
        // Registering the same listener twice is ignored, so it is never notified twice for one
        // change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(ResponseCallback listener) {
        listeners.remove(listener);
    }

    /**
     * @return the logo shown in the middle of the payment code, null when the school has none
     */
    public String getLogoUrl() {
        // optString gives an empty string for a missing key, which maps to null here.
        String logoUrl = configJson.optString("logoUrl");
        return StringUtils.isEmpty(logoUrl) ? null : logoUrl;
    }

    /**
     * Asks the server for the latest version: code 0 with a VersionBean, else code 1 with a message.
     */
    public void requestVersion(final ResponseCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("schoolid", RequestParams.schoolId());
        params.put("versionCode", String.valueOf(RequestParams.versionCode()));
        RequestParams.post(ApiConfig.getApiUrl(44), params, new ResponseCallback() {
            @Override
            public void onResult(int type, int code, Object result) {
                // A success whose Obj is not an object is reported as code 1 with "request error".
                if (code == 0 && result instanceof JSONObject) {
                    callback.onResult(0, 0, new VersionBean((JSONObject) result));
                } else {
                    callback.onResult(0, 1, code != 0 ? result : "request error");
                }
            }
        });
    }

    /**
     * The version named by the last config when there is one, else as {@link #requestVersion}.
     */
    public void requestVersionCached(ResponseCallback callback) {
        JSONObject version = configJson.optJSONObject("version");
        // An empty version object counts as none and falls back to the network request.
        if (version != null && version.length() > 0) {
            callback.onResult(0, 0, new VersionBean(version));
        } else {
            requestVersion(callback);
        }
    }

    private void setConfig(JSONObject json) {
        // Both fields are set together, so config and configJson always describe the same JSON.
        configJson = json;
        config = new SchoolProfileModel(json);
    }

    private void notifyListeners(int type, int code, Object result) {
        for (ResponseCallback listener : listeners) {
            listener.onResult(type, code, result);
        }
    }
}
