/*
 * Reads the school id and the view settings from a configuration JSON object. The object is either
 * passed in directly or rebuilt from the text kept in preferences.
 */
package brameza.commerce.model;

import org.json.JSONException;
import org.json.JSONObject;

import brameza.commerce.utils.PrefsUtils;

/**
 * The school's configuration (api 43's config: schoolid, viewconfig, ...), kept in pref schoolConfig.
 */
public class SchoolProfileModel {
    private final String schoolId;

    public ViewConfig viewconfig;

    public SchoolProfileModel(JSONObject json) {
        schoolId = json.optString("schoolid");
        JSONObject view = json.optJSONObject("viewconfig");
        // A missing viewconfig becomes an empty one, so viewconfig is never null and its getters
        // return "".
        viewconfig = new ViewConfig(view == null ? new JSONObject() : view);
    }

    /**
     * @return the config kept by AppConfigManager; empty values before the first one arrives
     * @throws JSONException when the kept text is not a JSON object
     */
    public static SchoolProfileModel getSchoolConfig() throws JSONException {
        String kept = PrefsUtils.getString("schoolConfig");
        // Empty kept text is parsed as "{}", which gives a model of empty values instead of an
        // exception.
        return new SchoolProfileModel(new JSONObject(kept.isEmpty() ? "{}" : kept));
    }

    public String getSchoolId() {
        return schoolId;
    }

    public ViewConfig getViewconfig() {
        return viewconfig;
    }
}
