/*
 * A single shared instance that manages the signed-in user. The user lives in preferences through
 * UserMe, while the chat account lives only in memory, in imInfo. saveUser persists the user
 * before the chat login, getCometTicket and getSourceType give "0" when signed out, and clearUser
 * wipes the user, the chat account and the photo key. loadAvatar posts api 42 with the user
 * parameters plus the student number.
 */
package brameza.commerce.net;

import java.util.Map;

import org.json.JSONObject;

import app.log.AppLogger;
import brameza.commerce.api.ApiConfig;
import brameza.commerce.model.UserIMInfo;
import brameza.commerce.model.UserMe;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.utils.StringUtils;

/**
 * The signed-in user: keeps it, its chat account and its photo request.
 */
public class AccountManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final AccountManager instance = new AccountManager();

    /**
     * Chat account of the user, set by {@link #parseUser(JSONObject)}
     */
    public UserIMInfo imInfo;

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        return instance;
    }

    /**
     * Keeps the user that just signed in, then signs in to the chat server.
     */
    public void saveUser(UserMe user) {
        user.save();
        // The user is saved first, so the chat login runs with the user already kept.
        LoginController.getInstance().loginIM(user);
    }

    /**
     * @return the saved user; an empty user with token "0" when signed out
     */
    public UserMe getCurrentUser() {
        return UserMe.load();
    }

    /**
     * Reads the chat account from the reply data.
     *
     * @return true when it holds an id and a password
     */
    public boolean parseUser(JSONObject data) {
        UserIMInfo info = new UserIMInfo();
        info.strIMId = data.optString("user_imid");
        info.strIMPwd = data.optString("user_impassword");
        // When the id or the password is missing, imInfo keeps its earlier value.
        if (StringUtils.isEmpty(info.strIMId) || StringUtils.isEmpty(info.strIMPwd)) {
            return false;
        }
        imInfo = info;
        return true;
    }

    /**
     * @return the user's token, "0" when signed out
     */
    public String getCometTicket() {
        String token = getCurrentUser().getToken();
        // Covers an empty token as well as the fallback user's "0".
        return StringUtils.isEmpty(token) ? "0" : token;
    }

    /**
     * Forgets the user, its chat account and its photo.
     */
    public void clearUser() {
        UserMe.clear();
        imInfo = null;
        // Also removes the kept photo entry.
        PrefsUtils.remove("AvaUrl");
    }

    /**
     * The token stands for the user's source, as the user's row in t_person keeps it.
     */
    public String getSourceType() {
        return getCometTicket();
    }

    /**
     * @return "1" after a login through the login page, "0" when signed out
     */
    public String getLoginType() {
        // Depends only on whether the key exists, not on its value.
        return PrefsUtils.contains("userloggedin") ? "1" : "0";
    }

    /**
     * Fetches the user's photo; the callback gets code 0 and the photo as Base64 text, and is not called
     * when there is none.
     */
    public void loadAvatar(String sno, final ResponseCallback callback) {
        Map<String, String> params = RequestParams.userParams();
        params.put("sno", sno);
        RequestParams.post(ApiConfig.getApiUrl(42), params, new ResponseCallback() {
            @Override
            public void onResult(int type, int code, Object result) {
                // Only a non-empty String counts as success. On failure the callback is never
                // called, so a caller must not wait on it for a reply.
                if (code == 0 && result instanceof String && !StringUtils.isEmpty((String) result)) {
                    callback.onResult(0, 0, result);
                } else {
                    AppLogger.e("loadAvatar failed : %s", result);
                }
            }
        });
    }
}
