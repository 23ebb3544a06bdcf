/*
 * An app tile built either locally with a drawable resource id, or from a server JSON object where
 * missing keys read as "". Equality and hash code use only appname. A set or a list lookup
 * therefore treats two tiles with the same name as one.
 */
package brameza.commerce.model;

import org.json.JSONObject;

/**
 * An app of the home grid (api 43's apps: appname, ename, iconUrl, systype, url, param1, param).
 * Two apps are the same when their names are.
 */
public class AppBean {
    private final String iconUrl;
    private final int imageResId;
    private final String appname;
    private final String ename;
    private String systype = "";
    private String url = "";
    private String param1 = "";
    private String param = "";

    public AppBean(String iconUrl, int imageResId, String appname, String ename) {
        this.iconUrl = iconUrl;
        this.imageResId = imageResId;
        this.appname = appname;
        this.ename = ename;
    }

    public AppBean(JSONObject json) {
        // Apps read from the server carry no local image, so the resource id is 0.
        this(json.optString("iconUrl"), 0, json.optString("appname"), json.optString("ename"));
        systype = json.optString("systype");
        url = json.optString("url");
        param1 = json.optString("param1");
        param = json.optString("param");
    }

    /**
     * Returns the drawable resource id, which is 0 for apps read from JSON.
     */
    public int getImageUrlId() {
        return imageResId;
    }

    public String getAppname() {
        return appname;
    }

    public String getEname() {
        return ename;
    }

    public String getSystype() {
        return systype;
    }

    public String getUrl() {
        return url;
    }

    public String getParam1() {
        return param1;
    }

    public String getBeanOpenParam() {
        return param;
    }

    @Override
    public boolean equals(Object o) {
        // Compares names only, which matches hashCode, so a set keeps one tile per name.
        return o instanceof AppBean && appname.equals(((AppBean) o).appname);
    }

    @Override
    public int hashCode() {
        return appname.hashCode();
    }
}
