/*
 * Wraps the signed-in user's JSON object and persists it as text in preferences; the getters read
 * keys straight from that object and give "" when a key is absent. load rebuilds the user from the
 * saved text. When that fails it returns an empty user carrying token "0", which AccountManager
 * reports as signed out.
 */
package brameza.commerce.model;

import org.json.JSONException;
import org.json.JSONObject;

import brameza.commerce.utils.PrefsUtils;

/**
 * The signed-in user, as the login page hands it over (keys sno, name, deptcode, deptname, classcode,
 * classname, hostel, idno, account, token, sex). Kept in pref userMe.
 */
public class UserMe {
    private static final String PREF_KEY = "userMe";

    /**
     * Shared by the getters, set and save, so a change made by set shows in the getters and in the
     * next save.
     */
    private final JSONObject json;

    public UserMe(JSONObject json) {
        this.json = json;
    }

    /**
     * @return the saved user; an empty user with token "0" when none is saved
     */
    public static UserMe load() {
        try {
            return new UserMe(new JSONObject(PrefsUtils.getString(PREF_KEY)));
        } catch (JSONException e) {
            UserMe none = new UserMe(new JSONObject());
            // Token "0" marks the fallback user as signed out.
            none.set("token", "0");
            return none;
        }
    }

    public void save() {
        PrefsUtils.putString(PREF_KEY, json.toString());
    }

    public static void clear() {
        PrefsUtils.remove(PREF_KEY);
    }

    public void updateAccount(String account) {
        set("account", account);
        // Saved at once, so a later load sees the new account.
        save();
    }

    private void set(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // JSONObject.put declares a checked exception; it is rethrown as an unchecked one so
            // callers need no handling.
            throw new IllegalStateException(e);
        }
    }

    public String getUserSno() {
        // Student number; "" when absent.
        return json.optString("sno");
    }

    public String getUserName() {
        return json.optString("name");
    }

    public String getDepartmentCode() {
        return json.optString("deptcode");
    }

    public String getDepartmentName() {
        return json.optString("deptname");
    }

    public String getClasscode() {
        return json.optString("classcode");
    }

    public String getClassname() {
        return json.optString("classname");
    }

    public String getHostelName() {
        return json.optString("hostel");
    }

    public String getIdno() {
        return json.optString("idno");
    }

    public String getAccount() {
        return json.optString("account");
    }

    public String getToken() {
        return json.optString("token");
    }

    public String getGender() {
        return json.optString("sex");
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
