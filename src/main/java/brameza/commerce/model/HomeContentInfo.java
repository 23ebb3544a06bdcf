/*
 * A read-only news item copied from a JSON object at construction. Every field is "" when its key
 * is absent, so a caller can test outurl for emptiness to choose between the outside page and
 * linkurl with param.
 */
package brameza.commerce.model;

import org.json.JSONObject;

/**
 * A news item of api 45 (title, etitle, outurl, linkurl, param): outurl opens an outside page, else the
 * school's page linkurl with param.
 */
public class HomeContentInfo {
    private final String title;
    private final String etitle;
    private final String outurl;
    private final String linkUrl;
    private final String param;

    public HomeContentInfo(JSONObject json) {
        title = json.optString("title");
        etitle = json.optString("etitle");
        outurl = json.optString("outurl");
        linkUrl = json.optString("linkurl");
        param = json.optString("param");
    }

    public String getTitle() {
        return title;
    }

    public String getEtitle() {
        return etitle;
    }

    public String getOuturl() {
        return outurl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getParam() {
        return param;
    }
}
