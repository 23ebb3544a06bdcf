/*
 * Fetches school and user notice data through RequestParams.post and hands it on in three ways.
 * Reminder settings go to a pref and a bus event, while history and news pages go back through
 * ResponseCallback results. refreshSettings writes the reminder pref and resetAll removes it. Page
 * 1 of the news is also kept in a pref.
 */
package brameza.commerce.net;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import brameza.commerce.api.ApiConfig;
import brameza.commerce.model.HomeContentInfo;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.views.newhome.HomeFragment3;

/**
 * The school's notices for the user: the timed reminder, the new-message flag, the message history and
 * the news list.
 */
public class SettingsController {
    private static final SettingsController instance = new SettingsController();

    /**
     * News page size, sent as text.
     */
    private static final String MESSAGE_ROWS = "10";

    private SettingsController() {
    }

    public static SettingsController getInstance() {
        return instance;
    }

    /**
     * Signed out: the user's reminder is forgotten.
     */
    public void resetAll() {
        // Only the reminder is removed; the Messagerows cache stays.
        PrefsUtils.remove("reminder");
    }

    /**
     * Keeps the reminder in pref reminder and posts HomeFragment3.NewMessageEvent(msgUrl, hasMessage).
     */
    public void refreshSettings() {
        Map<String, String> params = new HashMap<>();
        params.put("schoolid", RequestParams.schoolId());
        // Sends sno without cometicket, unlike the requests built on userParams.
        params.put("sno", AccountManager.getInstance().getCurrentUser().getUserSno());
        RequestParams.post(ApiConfig.getApiUrl(48), params, new ResponseCallback() {
            @Override
            public void onResult(int type, int code, Object result) {
                // Failures are dropped: no pref changes and no event is posted.
                if (code == 0 && result instanceof JSONObject) {
                    JSONObject settings = (JSONObject) result;
                    JSONObject reminder = settings.optJSONObject("reminder");
                    // A reply without reminder keeps the earlier stored one.
                    if (reminder != null) {
                        PrefsUtils.putString("reminder", reminder.toString());
                    }
                    // A plain post, so only subscribers registered at this moment receive it;
                    // missing fields give an empty msgUrl and false.
                    EventBus.getDefault().post(new HomeFragment3.NewMessageEvent(settings.optString("msgUrl"),
                            settings.optBoolean("hasMessage")));
                }
            }
        });
    }

    /**
     * Message history of the user: code 0 with the reply's JSONObject, else code 1 with a message.
     */
    public void loadHistory(String page, String rows, String deviceId, final ResponseCallback callback) {
        Map<String, String> params = RequestParams.userParams();
        params.put("page", page);
        params.put("rows", rows);
        params.put("deviceid", deviceId);
        // page and rows are passed through as given; deviceId goes into the form next to the
        // user's credentials.
        RequestParams.post(ApiConfig.getApiUrl(46), params, new ResponseCallback() {
            @Override
            public void onResult(int type, int code, Object result) {
                if (code == 0 && result instanceof JSONObject) {
                    // The Obj object is passed on unparsed.
                    callback.onResult(0, 0, result);
                } else {
                    callback.onResult(0, 1, code != 0 ? result : "request error");
                }
            }
        });
    }

    /**
     * One page of the school's news: type 0 code 0 with List&lt;HomeContentInfo&gt; (page 1 is kept in pref
     * Messagerows), else code 1 with a message.
     */
    public void loadMessages(final int page, final ResponseCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("schoolid", RequestParams.schoolId());
        params.put("page", String.valueOf(page));
        params.put("rows", MESSAGE_ROWS);
        RequestParams.post(ApiConfig.getApiUrl(45), params, new ResponseCallback() {
            @Override
            public void onResult(int type, int code, Object result) {
                // An Obj that is not an array, for example an object or nothing, is reported as
                // code 1 with "request error".
                if (code != 0 || !(result instanceof JSONArray)) {
                    callback.onResult(0, 1, code != 0 ? result : "request error");
                    return;
                }
                JSONArray rows = (JSONArray) result;
                // Only the first page is cached, so the pref always holds the newest page rather
                // than a growing list.
                if (page == 1) {
                    PrefsUtils.putString("Messagerows", rows.toString());
                }
                List<HomeContentInfo> items = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    items.add(new HomeContentInfo(rows.optJSONObject(i)));
                }
                callback.onResult(0, 0, items);
            }
        });
    }
}
