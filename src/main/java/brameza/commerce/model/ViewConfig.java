/*
 * Reads each look setting from the wrapped JSON object on every call instead of copying it, so the
 * values always reflect that object.
 */
package brameza.commerce.model;

import org.json.JSONObject;

/**
 * The school's look (the config's viewconfig); "" for an absent value.
 */
public class ViewConfig {
    private final JSONObject json;

    public ViewConfig(JSONObject json) {
        // Expects a non-null object; SchoolProfileModel passes an empty one when viewconfig is
        // missing.
        this.json = json;
    }

    public String getTitle_backgroundcolor() {
        return json.optString("title_backgroundcolor");
    }

    public String getImeiFlag() {
        return json.optString("imeiFlag");
    }

    public String getTitlelogo() {
        return json.optString("titlelogo");
    }

    public String getSupermenu_img() {
        return json.optString("supermenu_img");
    }

    public String getAllappIcon() {
        return json.optString("allappIcon");
    }
}
