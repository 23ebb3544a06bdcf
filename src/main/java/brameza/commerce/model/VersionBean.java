/*
 * An immutable version record copied from a JSON object at construction. Absent keys give
 * defaults: 0 for the version code and the size, false for force, and "" for the texts. A missing
 * record therefore reads as version 0, not forced.
 */
package brameza.commerce.model;

import org.json.JSONObject;

/**
 * The latest app version (api 44, or the config's version): versionCode, force, description (lines joined by
 * ";"), total_size (bytes), apkUrl.
 */
public class VersionBean {
    private final int versionCode;
    private final boolean force;
    private final String description;
    private final long totalSize;
    private final String apkUrl;

    public VersionBean(JSONObject json) {
        // optInt also accepts a numeric string such as "12" and yields 12.
        versionCode = json.optInt("versionCode");
        force = json.optBoolean("force");
        description = json.optString("description");
        totalSize = json.optLong("total_size");
        apkUrl = json.optString("apkUrl");
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isForce() {
        return force;
    }

    public String getDescription() {
        return description;
    }

    public long getTotal_size() {
        return totalSize;
    }

    public String getApkUrl() {
        return apkUrl;
    }
}
