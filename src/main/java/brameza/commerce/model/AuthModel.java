/*
 * Parses the school's feature and link settings from a reply whose values sit under "Obj", and
 * keeps the whole reply in preferences so load can rebuild the same model later. A missing "Obj"
 * or a missing key leaves empty strings. The skins list and the privacy policy stay null when
 * their keys are absent, so readers must check them before use. The constructor keeps the JSON it
 * was given, save writes it unchanged, and load parses it again.
 */
package brameza.commerce.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import brameza.commerce.utils.PrefsUtils;

/**
 * The school's feature string and links (api 61's reply; Obj keys AUTH, SHARECONTENT, DOWNURL, TEL, COPYRIGHT,
 * CHANGELOGINURL, LOGOUTURL, ANSWERURL, SEAS, PRIVACYPOLICY). Kept in pref authModel.
 */
public class AuthModel {
    private static final String PREF_KEY = "authModel";

    /**
     * Holds the full reply, not just Obj, so save writes back exactly what was received.
     */
    private final JSONObject json;

    public String strAuth;
    public String strShareContent;
    public String strDownUrl;
    public String strTel;
    public String strCopyRight;
    public String strChanggLoginUrl;
    public String strLogoutUrl;
    public String strAnswerUrl;
    public SeasBean seasBean;
    public PrivacyPolicyBean privacyPolicyBean;

    public AuthModel(JSONObject json) {
        this.json = json;
        // Falling back to an empty object lets every field below read "" instead of failing.
        JSONObject obj = json.optJSONObject("Obj");
        if (obj == null) {
            obj = new JSONObject();
        }
        strAuth = obj.optString("AUTH");
        strShareContent = obj.optString("SHARECONTENT");
        strDownUrl = obj.optString("DOWNURL");
        strTel = obj.optString("TEL");
        strCopyRight = obj.optString("COPYRIGHT");
        strChanggLoginUrl = obj.optString("CHANGELOGINURL");
        strLogoutUrl = obj.optString("LOGOUTURL");
        strAnswerUrl = obj.optString("ANSWERURL");
        // seasBean stays null unless SEAS is an array.
        JSONArray seas = obj.optJSONArray("SEAS");
        if (seas != null) {
            seasBean = new SeasBean(seas);
        }
        // privacyPolicyBean stays null unless PRIVACYPOLICY is an object.
        JSONObject privacy = obj.optJSONObject("PRIVACYPOLICY");
        if (privacy != null) {
            privacyPolicyBean = new PrivacyPolicyBean(privacy);
        }
    }

    /**
     * @return the saved model; empty values when none is saved
     */
    public static AuthModel load() {
        try {
            // Text that doesn't parse as a JSON object lands in the catch and yields a model of
            // empty values.
            return new AuthModel(new JSONObject(PrefsUtils.getString(PREF_KEY)));
        } catch (JSONException e) {
            return new AuthModel(new JSONObject());
        }
    }

    public void save() {
        // Overwrites the previously kept model.
        PrefsUtils.putString(PREF_KEY, json.toString());
    }

    /**
     * The skins of the payment code page.
     */
    public static class SeasBean {
        private final List<Sea> seas = new ArrayList<>();

        SeasBean(JSONArray array) {
            for (int i = 0; i < array.length(); i++) {
                // Entries that aren't JSON objects are skipped, so positions in seas can differ
                // from positions in the reply.
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    seas.add(new Sea(item));
                }
            }
        }

        public List<Sea> getSeas() {
            return seas;
        }
    }

    /**
     * One skin: title, background picture (PURL), logo (LURL) and two parameters.
     */
    public static class Sea {
        private final String title;
        private final String pUrl;
        private final String lUrl;
        private final String param1;
        private final String param2;

        Sea(JSONObject json) {
            title = json.optString("TITLE");
            pUrl = json.optString("PURL");
            lUrl = json.optString("LURL");
            param1 = json.optString("PARAM1");
            param2 = json.optString("PARAM2");
        }

        public String getTitle() {
            return title;
        }

        public String getPUrl() {
            return pUrl;
        }

        public String getLUrl() {
            return lUrl;
        }

        public String getParam1() {
            return param1;
        }

        public String getParam2() {
            return param2;
        }
    }

    /**
     * The school's privacy policy: its page (URL) and version.
     */
    public static class PrivacyPolicyBean {
        /**
         * Both are "" when their keys are missing.
         */
        public final String url;
        public final String version;

        PrivacyPolicyBean(JSONObject json) {
            url = json.optString("URL");
            version = json.optString("VERSION");
        }
    }
}
