/*
 * Runs the login lifecycle through one shared instance. handleLoginUri reads the web-login
 * redirect, clears stored web data and the person table, builds a UserMe, binds push tags and
 * alias, and saves the account. loginIM then fetches chat credentials and signs in to the chat
 * server. logout2 reverses all of this: it removes push bindings, local caches, settings, user
 * files and the chat session. The remaining methods wrap server requests and report through
 * ResponseCallback.onResult(0, status, payload), where status 0 means done, 1 means the request or
 * parse failed, and 2 means an expired token. The instance also holds a map of one-shot flags and
 * the chat-login state.
 */
package brameza.commerce.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.brameza.xuepay.db.DatabaseHelper;
import com.brameza.xuepay.util.ConfigManager;
import com.brameza.xuepay.util.ConfigManagerImpl;
import com.brameza.xuepay.util.cache.UserFileCleaner;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLogger;
import brameza.commerce.api.ApiConfig;
import brameza.commerce.application.AnalyticsUtils;
import brameza.commerce.application.XuePayApplication;
import brameza.commerce.domian.SplashPresenter;
import brameza.commerce.model.AdvertInfo;
import brameza.commerce.model.SchoolProfileModel;
import brameza.commerce.model.SelectSchoolListInfo;
import brameza.commerce.model.UserIMInfo;
import brameza.commerce.model.UserMe;
import brameza.commerce.network.HttpClient;
import brameza.commerce.network.JsonResponseListener;
import brameza.commerce.utils.CryptoUtils;
import brameza.commerce.utils.LogUtils;
import brameza.commerce.utils.ParamSigner;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.utils.StringUtils;
import brameza.commerce.views.new_qrcode.manager.QrCodeManager;
import brameza.commerce.views.newhome.HomeFragment3;

/**
 * Description: 保存各种登录相关的方法，处理登录相关事务
 * <p/>
 * 1.聊天登录到服务器
 * 2.推送设置别名
 */
public class LoginController {
    /**
     * Created eagerly when the class loads. That runs the field initialisers, including
     * localCache, which reads XuePayApplication.getContext(), so the application context must
     * already exist.
     */
    private static LoginController instance = new LoginController();

    private LoginController() {
    }

    public static LoginController getInstance() {
        return instance;
    }


    /**
     * Set to true only inside the chat-login success callback and set back to false in logout2.
     */
    private boolean imLoggedIn = false;

    /**
     * 用以保存一系列标志
     */
    private HashMap<String, String> flags = new HashMap<>();

    {
        // Keys "0" to "4" start at "0". resetAllFlags raises all of them, setFlag raises one, and
        // consumeFlag reports a raised flag once and then lowers it.
        flags.put("0", "0");
        flags.put("1", "0");
        flags.put("2", "0");
        flags.put("3", "0");
        flags.put("4", "0");
    }

    /**
     * 清除webView缓存
     */
    private void clearWebData(Context context) {
        LogUtils.d("WebLoginActivity-OnCreate-onLoginSuccessClearCatchAndCookie");
        // createInstance must come before CookieSyncManager.getInstance() on the pre-Lollipop
        // path, which fails if no instance was created.
        CookieSyncManager.createInstance(context.getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // From API 21 the modern removal and flush calls are used. Older versions use the legacy
        // calls followed by a manual sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeSessionCookies(null);
            cookieManager.removeAllCookie();
            cookieManager.flush();
        } else {
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }

        // Also wipes web storage, so the next web session starts without data left by the previous
        // account.
        WebStorage.getInstance().deleteAllData();

    }

    /**
     * 解析登录后uri（此处将网页端获取到的json串解析转化成UserMe对象）
     * 并将UserMe保存，作为一系列登陆操作的基础数据
     */
    public int handleLoginUri(String uri) {
        // Returns 1 for a cancel redirect, 2 if decoding fails, 3 for empty or malformed JSON and
        // 0 otherwise. A URI that matches neither marker also returns 0 and still sets
        // "new_logged_in".
        LogUtils.d("LoginController-onLoggedIn:uri= " + uri);
        // The cancel marker is checked first, so a URI containing both markers counts as a cancel.
        if (uri.contains("brameza2m/login_cancled")) {
            LogUtils.d("LoginController-onLoggedIn:CommonDef.CancelSchema!");
            return 1;
        }

        if (uri.contains("brameza2m?json=")) {
            LogUtils.d("LoginController-onLoggedIn:CommonDef.LoginSchema!");
            // These steps run before the JSON is read, so a redirect that later returns 2 or 3 has
            // still cleared web data, started an auth refresh and raised every flag.
            clearWebData(XuePayApplication.getContext());

            // 按照学校获取App功能点权限
            AuthController.refreshAuth();

            // 重置各项标志
            resetAllFlags();

            String rawJson = Uri.parse(uri).getQueryParameter("json");

            try {
                rawJson = URLDecoder.decode(rawJson, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtils.d("LoginController-onLoggedIn:CommonDef.LoginSchema:return 2");
                return 2;
            }

            try {
                if (StringUtils.isEmpty(rawJson)) {
                    LogUtils.d("LoginController-onLoggedIn:CommonDef.LoginSchema:return 3");
                    return 3;
                } else {
                    JSONObject jsonObject = new JSONObject(rawJson);

                    //删除个人信息
                    LogUtils.d("LoginController-onLoggedIn:CommonDef.LoginSchema:删除个人信息");
                    // Rows that fetchUserInfo inserted for a previous account are removed before
                    // the new user is saved.
                    DatabaseHelper dbHelper = new DatabaseHelper(XuePayApplication.getContext());
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    final String sql = "delete from t_person";
                    db.execSQL(sql);
                    dbHelper.close();

                    //将响应的登陆信息，保存到UserMe类中 ----------
                    UserMe temUserMe = new UserMe(jsonObject);

                    LogUtils.d("LoginController-onLoggedIn:userMe= " + temUserMe);
                    LogUtils.d("LoginController-onLoggedIn:Use.load= " + UserMe.load());

                    //获取UserMe对象成功，并且UserMe里面的UserSNo不为空
                    if (temUserMe != null && !StringUtils.isEmpty(temUserMe.getUserSno())) {
                        //------ 绑定极光推送tag和alias(别名) ------
                        bindPushTagsAndAlias(temUserMe);
                    }

                    //保存登录账户
                    AccountManager.getInstance().saveUser(temUserMe);
                    //记录已登录状态
                    PrefsUtils.putInt("userloggedin", 1);
                    LogUtils.d("LoginController-onLoggedIn:=  UserController.getInst()" +
                            ".onUserInfoGet(temUserMe) OVER!!!!!!!");
                }

            } catch (JSONException e) {
                return 3;
            }

        }
        Log.e("LoginController", "new_logged_in==============");
        // Reached by every path that does not return early.
        PrefsUtils.putBoolean("new_logged_in", true);
        return 0;
    }

    /**
     * 根据uri获取的UserMe绑定极光推送别名和tag
     */
    public void bindPushTagsAndAlias(UserMe user) {
        //绑定极光推送别名 -----
        String jPushAlias = "9911600_" + user.getUserSno();
        // This value is only a placeholder. It is overwritten inside the try below before use, and
        // if encryption throws, setAlias is never reached.
        String uMengAlias = user.getUserSno();
        AppLogger.e("极光推送Alias------>%s", jPushAlias);
        Set<String> tags = new HashSet<>();
        // If the school profile is empty the fixed code is used. If reading it throws, schoolId
        // stays "", so the tags become values such as "" and "_<sno>".
        String schoolId = "";
        try {
            schoolId = SchoolProfileModel.getSchoolConfig().getSchoolId();
            if (TextUtils.isEmpty(schoolId)) {
                schoolId = "9911600";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //---------极光推送绑定tags和alias-----------
        //学校编号
        tags.add(schoolId.trim());
        //用户学号
        tags.add((schoolId+"_"+user.getUserSno()).trim());

        //用户姓名
        tags.add((schoolId+"_"+user.getUserName()).trim());

        //系名称
        tags.add((schoolId+"_"+user.getDepartmentCode()).trim());
        tags.add((schoolId+"_"+user.getDepartmentName()).trim());

        //班级名称
        tags.add((schoolId+"_"+user.getClasscode()).trim());
        tags.add((schoolId+"_"+user.getClassname()).trim());


        //宿舍名称
        tags.add((schoolId+"_"+user.getHostelName()).trim());
        //用户账号
        tags.add((schoolId+"_"+user.getAccount()).trim());

        try {
            // The alias is the encrypted "<fixed code>_<sno>" string with '+' changed to '*' and
            // '/' to '|'. An exception anywhere in this block skips both setTags and setAlias.
            uMengAlias = CryptoUtils.encrypt("YOUR_KEY", jPushAlias).trim().replace("+", "*").replace("/", "|");

            //设置标签
            JPushInterface.setTags(XuePayApplication.getContext(), 0, tags);
            //设置别名
            JPushInterface.setAlias(XuePayApplication.getContext(), uMengAlias, aliasCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 设置别名回调
     * 设置别名时调用
     */
    private final TagAliasCallback aliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String arg1, Set<String> tags) {
            // Only result codes other than 0 and 6002 are treated as failures.
            if (code != 0 && code != 6002) {
                String logs = "极光推送设置失败，Failed with errorCode = " + code;
            }
        }

    };

    /**
     * IM登录到服务器
     */
    void loginIM(final UserMe userMe) {
        // The parameters go through ParamSigner.sign, and only the signed map is sent; the IM
        // password field is always sent empty.
        HashMap<String, String> params = new HashMap<>();

        params.put("user_school_id", AppConfigManager.getInstance().config.getSchoolId());
        params.put("user_impassword", "");
        params.put("user_sno", userMe.getUserSno());

        HashMap<String, String> signedParams = ParamSigner.sign(params);

        //请求服务器获取IM登录数据-----
        HttpClient.request(Request.Method.POST, ApiConfig.getRequestUrl(1), signedParams, new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject json) {
                if (json != null && json.has("retcode")) {
                    AppLogger.d("doIMLogin json:" + "%s", json.toString());
                    try {
                        String retCode = json.getString("retcode");
                        // Chat login starts only when retcode is "0", "data" is present and
                        // parseUser accepts it. "-1" is only logged and any other code is ignored.
                        if (retCode.equals("0")) {
                            if (json.has("data")) {
                                JSONObject data = json.getJSONObject("data");
                                if (AccountManager.getInstance().parseUser(data)) {
                                    String userid = AccountManager.getInstance().getCurrentUser
                                            ().getUserSno();
                                    AnalyticsUtils.setUserId(AnalyticsUtils.getChannel(), userid);
                                    //登录环信聊天服务器
                                    loginEasemob(AccountManager.getInstance().imInfo);
                                }
                            }
                        } else if (retCode.equals("-1")) {
                            AppLogger.d("LoginController:%s", "请求出错");
                        }
                    } catch (JSONException e) {
                        AppLogger.e("doIMLogin failed : %s", e.getMessage());
                    }
                }
            }


            @Override
            public void onFailure(VolleyError volleyError) {
                AppLogger.e("doIMLogin failed : %s", volleyError.getMessage());
            }
        });
    }

    /**
     * 登录到环信聊天服务器
     *
     * @param imInfo IM登录账户和密码
     */
    private void loginEasemob(UserIMInfo imInfo) {
        //------登录环信------
        EMClient.getInstance().login(imInfo.strIMId, imInfo.strIMPwd, new EMCallBack() {//回调
            @Override
            public void onSuccess() {
                // Groups and conversations are loaded before imLoggedIn is set. onError does
                // nothing, so on a failed login the flag stays false.
                EMClient.getInstance().groupManager().loadAllGroups();
                EMClient.getInstance().chatManager().loadAllConversations();
                Log.i("loginHuanXin", "登录聊天服务器成功！");
                imLoggedIn = true;
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {

            }
        });
    }


    /**
     * 请求获取Token，校验Token是否有效
     *
     * @param callback 用户获取请求结果的回调
     */
    public void checkToken(final ResponseCallback callback) {
        final Map<String, String> params = new HashMap<>();

        // A ticket of "0" ends the check at once with status 1, without a network request.
        String cometTicket = AccountManager.getInstance().getCometTicket();
        if (cometTicket.equals("0")) {
            callback.onResult(0, 1, null);
            return;
        }

        final UserMe user = UserMe.load();
        // The token comes from the stored UserMe, not from AccountManager's current user.
        params.put("token", user.getToken());

        HttpClient.request(Request.Method.POST, brameza.commerce.api.ApiConfig.getApiUrl
                        (30),
                params, new JsonResponseListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // IsSucceed true gives status 0, false gives 2 ("token expired"), and a
                        // missing or non-boolean value gives 1.
                        if (json != null && json.has("IsSucceed")) {
                            try {
                                boolean isSucceed = json.getBoolean("IsSucceed");
                                if (isSucceed) {
                                    callback.onResult(0, 0, null);
                                } else {
                                    callback.onResult(0, 2, "token expired");
                                }
                            } catch (JSONException e) {
                                callback.onResult(0, 1, "checkToken failed : " + e.getMessage());
                            }
                        } else {
                            callback.onResult(0, 1, "checkToken failed");
                        }
                    }

                    @Override
                    public void onFailure(VolleyError error) {
                        callback.onResult(0, 1, "checkToken failed : " + error.getMessage());
                    }
                });
    }

    /**
     * 请求获取当前用户信息，做转换后存入数据库
     *
     * @param Token 用于获取当前用户信息
     */
    public void fetchUserInfo(String Token, final ResponseCallback callback) {
        final Map<String, String> params = new HashMap<>();

        // Uses the same endpoint index as checkToken, but reads the "Obj" payload instead of the
        // result flag.
        params.put("token", Token);

        HttpClient.request(Request.Method.POST, brameza.commerce.api.ApiConfig.getApiUrl
                        (30),
                params, new JsonResponseListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // Only the presence of IsSucceed is checked, not its value. A row is
                        // written whenever "Obj" is present, and a missing "Obj" is reported as
                        // status 2.
                        if (json != null && json.has("IsSucceed")) {
                            if (json != null) {
                                JSONObject objData = json.optJSONObject("Obj");
                                if (objData != null) {
                                    // optString returns "" for absent keys, so missing fields are
                                    // stored as empty strings, not null.
                                    String userSno = objData.optString("SNO");
                                    String userPhoneNumber = objData.optString("TEL");
                                    String departmentName = objData.optString("BMMC");
                                    String department_code = objData.optString("DEPTCODE");
                                    String userGender = objData.optString("SEX");
                                    String userAccount = objData.optString("ACCOUNT");
                                    DatabaseHelper dbHelper = new DatabaseHelper(XuePayApplication
                                            .getContext());
                                    SQLiteDatabase db1 = dbHelper.getWritableDatabase();

                                    ContentValues values = new ContentValues();
                                    values.put("user_sno", userSno);
                                    values.put("user_phoneNumber", userPhoneNumber);
                                    values.put("department_name", departmentName);
                                    values.put("department_code", department_code);
                                    values.put("gender", userGender);
                                    // The token is stored in the "sourcetype" column.
                                    values.put("sourcetype", Token);
                                    values.put("user_account", userAccount);
                                    values.put("SNO", userSno);
                                    // Each call adds a new row; t_person is emptied only in
                                    // handleLoginUri.
                                    db1.insert("t_person", null, values);
                                    dbHelper.close();
                                    callback.onResult(0, 0, null);
                                } else {
                                    callback.onResult(0, 2, "token expired");
                                }
                            }
                        } else {
                            callback.onResult(0, 1, "checkToken failed");
                        }
                    }

                    @Override
                    public void onFailure(VolleyError error) {
                        callback.onResult(0, 1, "checkToken failed : " + error.getMessage());
                    }
                });
    }

    /**
     * 请求获取Banner广告数据，用于设置Banner轮播
     *
     * @param TimeStamp 时间戳（未使用）
     */
    public void loadBannerAdverts(final String TimeStamp) {

        Map<String, String> params = new HashMap<>();
        // The category is fixed and the TimeStamp argument is never read.
        params.put("category", "11");

        // Banner广告
        HttpClient.request(Request.Method.POST, brameza.commerce.api.ApiConfig.getApiUrl
                        (82), params,
                new JsonResponseListener() {
                    @Override
                    public void onSuccess(JSONObject json) {

                        if (json != null && json.has("IsSucceed")) {
                            AdvertInfo advertInfo;
                            long tempTimeStamp = 0;// 最新广告时间戳
                            // The raw response is cached before parsing, so even a response with
                            // an empty "Obj" replaces the previous banner cache.
                            PrefsUtils.putString("bannerList", json.toString());

                            List<String> mData = new ArrayList<>();
                            JSONArray objs = json.optJSONArray("Obj");
                            if (objs != null && objs.length() > 0) {
                                for (int i = 0; i < objs.length(); i++) {
                                    advertInfo = new AdvertInfo();
                                    JSONObject objData = objs.optJSONObject(i);
                                    if (objData != null) {
                                        advertInfo.ID = objData.optInt("ID");
                                        advertInfo.PARAM3 = objData.optString("PARAM3");
                                        advertInfo.PARAM2 = objData.optLong("PARAM2");
                                        advertInfo.PARAM1 = objData.optString("PARAM1");
                                        advertInfo.NAME = objData.optString("NAME");
                                        advertInfo.PATH = objData.optString("PATH");
                                        advertInfo.DESCRIBE = objData.optString("DESCRIBE");
                                        advertInfo.CATEGORY = objData.optInt("CATEGORY");
                                        advertInfo.STATE = objData.optInt("STATE");
                                        advertInfo.ORDERNO = objData.optInt("ORDERNO");


                                        if (advertInfo.PARAM2 > tempTimeStamp)
                                            tempTimeStamp = advertInfo.PARAM2;

                                        // Image URL = base URL + PATH + NAME; for example, PATH
                                        // "/img/" and NAME "a.png" give "<base>/img/a.png".
                                        mData.add(brameza.commerce.api.ApiConfig.getBaseUrl() + advertInfo.PATH + advertInfo.NAME);
                                    }
                                }
                                // Posted only when "Obj" has entries. Entries that are not objects
                                // are skipped, so the list can be shorter than "Obj".
                                EventBus.getDefault().post(new HomeFragment3.BannerLoadedEvent(mData));
                            }
                        }
                    }

                    @Override
                    public void onFailure(VolleyError error) {
                        Log.i("LoginController", "volley:  " + error.getMessage());
                    }
                });
    }

    /**
     * 请求获取首页广告数据，并通知刷新首页广告
     *
     * @param TimeStamp 时间戳（未使用）
     */
    public void loadHomeAdverts(final String TimeStamp) {

        Map<String, String> params = new HashMap<>();

        // 首页广告
        HttpClient.request(Request.Method.POST, brameza.commerce.api.ApiConfig.getApiUrl
                        (81), params,
                new JsonResponseListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        Log.i("LoginController", "首页广告信息：  " + json);
                        if (json != null && json.has("IsSucceed")) {
                            AdvertInfo advertInfo;
                            long tempTimeStamp = 0;// 最新广告时间戳
                            // The raw response is cached under "advertList".
                            PrefsUtils.putString("advertList", json.toString());

                            JSONArray objs = json.optJSONArray("Obj");
                            if (objs != null && objs.length() > 0) {
                                for (int i = 0; i < objs.length(); i++) {
                                    advertInfo = new AdvertInfo();
                                    JSONObject objData = objs.optJSONObject(i);
                                    if (objData != null) {
                                        advertInfo.ID = objData.optInt("ID");
                                        advertInfo.PARAM3 = objData.optString("PARAM3");
                                        advertInfo.PARAM2 = objData.optLong("PARAM2");
                                        advertInfo.PARAM1 = objData.optString("PARAM1");
                                        advertInfo.NAME = objData.optString("NAME");
                                        advertInfo.PATH = objData.optString("PATH");
                                        advertInfo.DESCRIBE = objData.optString("DESCRIBE");
                                        advertInfo.CATEGORY = objData.optInt("CATEGORY");
                                        advertInfo.STATE = objData.optInt("STATE");
                                        advertInfo.ORDERNO = objData.optInt("ORDERNO");

                                        if (advertInfo.PARAM2 > tempTimeStamp)
                                            tempTimeStamp = advertInfo.PARAM2;
                                    }
                                }
                                // The event carries no data, so the parsed adverts reach other
                                // code only through "advertList". Because it is sticky, a
                                // subscriber that registers later still receives it.
                                EventBus.getDefault().postSticky(new HomeFragment3.AdvertRefreshEvent());
                            }
                        }
                    }

                    // Failure is ignored and the previously cached "advertList" is kept.
                    @Override
                    public void onFailure(VolleyError error) {

                    }
                });
    }

    /**
     * 退出登录：
     * 1.清除推送设置别名
     * 2.清空与账户有关的缓存数据
     * 3.重置各项设置
     * 4.关闭账户刷新服务
     * 5.退出聊天服务器
     */
    public void logout2() {
        //------1.清除极光推送别名和标签------
        if (!StringUtils.isEmpty(AccountManager.getInstance().getCurrentUser().getUserSno())) {
            // Push alias and tags are cleared only when the current user has a student number.
            JPushInterface.deleteAlias(XuePayApplication.getContext(), 0);
            JPushInterface.cleanTags(XuePayApplication.getContext(), 0);
        }


        //------2.清空与账户有关的缓存数据------
        imLoggedIn = false;

        resetAllFlags();//将各项标志置为1
        localCache.clear();//清空本地缓存

        // 删除清空底部条码页面的缓存
        PrefsUtils.remove("loadBarCodeFKM");
        PrefsUtils.remove("hasshowNotice");

        //------3.重置各项设置------

        SettingsController.getInstance().resetAll();

        //------4.关闭账户刷新服务------
        AccountRefresher.getInstance().stop();
        // Turns the gesture setting off, so the next account starts without it.
        PrefsUtils.putBoolean("gesture_status", false);

        //清空个人和学校相关的数据
        String userSno = UserMe.load().getUserSno();
        // Files are cleared under the fixed school code, not the profile's school id.
        new UserFileCleaner(XuePayApplication.getContext()).clean("9911600", userSno);

        SplashPresenter splashPresenter = new SplashPresenter(XuePayApplication.getContext());
        splashPresenter.clearData("9911600", userSno);
        AccountManager.getInstance().clearUser();

        sortConversations();

        //------5.退出聊天服务器------
        EMClient.getInstance().logout(true, new EMCallBack() {

            @Override
            public void onSuccess() {
                Log.i("LoginController", "退出聊天服务器成功！");
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                Log.i("LoginController", "退出聊天服务器失败！");

            }
        });

        // 清除Bugly统计绑定的用户标识
        CrashReport.setUserId("");
        // The login markers are reset at the end, mirroring what handleLoginUri set.
        PrefsUtils.putBoolean("new_logged_in", false);
        PrefsUtils.remove("userloggedin");
        QrCodeManager.getInstance().clearCache();
        Log.e("LoginController", "new_logged_out==============");

    }

    // 本地缓存管理器
    private final ConfigManager localCache = new ConfigManagerImpl(XuePayApplication.getContext());

    /**
     * 加载学校列表
     */
    public void loadSchoolList(final ResponseCallback callback) {

        HashMap<String, String> params = new HashMap<>();

        // Even an empty parameter map goes through ParamSigner.sign before sending.
        HashMap<String, String> signedParams = ParamSigner.sign(params);
        Log.e("TAG", ApiConfig.getRequestUrl(62));
        HttpClient.request(Request.Method.POST, ApiConfig.getRequestUrl
                        (62),
                signedParams, new JsonResponseListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        if (json != null) {
                            List<SelectSchoolListInfo> selectSchoolListInfos = new ArrayList<>();
                            try {
                                // A missing "data" array or any unreadable element throws, and the
                                // whole list is then reported as status 1 rather than partly
                                // delivered.
                                JSONArray dataArray = json.getJSONArray("data");
                                if (dataArray != null) {
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject baseArray = dataArray.getJSONObject(i);

                                        SelectSchoolListInfo selectSchoolListInfo = new SelectSchoolListInfo(baseArray);
                                        selectSchoolListInfos.add(selectSchoolListInfo);
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onResult(0, 1, "request error");
                                return;
                            }

                            // On success the payload is the List<SelectSchoolListInfo>, which may
                            // be empty.
                            callback.onResult(0, 0, selectSchoolListInfos);
                        } else {
                            callback.onResult(0, 1, "request error");


                        }
                    }

                    @Override
                    public void onFailure(VolleyError error) {
                        // Network failures use the same status 1 as parse errors, with a fixed
                        // message.
                        callback.onResult(0, 1, "网络异常");

                    }
                });
    }

    /**
     * 收集当前用户所有有消息的会话及其最后一条消息的时间
     */
    private static void sortConversations() {
        // 获取所有会话，包括离线消息;
        Map<String, EMConversation> mAllConversations = EMClient.getInstance().chatManager
                ().getAllConversations();

        List<Pair<Long, EMConversation>> sortList = new ArrayList<>();

        // 过滤掉没有消息的会话
        synchronized (mAllConversations) {
            for (EMConversation conversation : mAllConversations.values()) {
                // Only conversations with at least one message are kept, paired with their last
                // message's time.
                if (conversation.getAllMessages().size() != 0) {
                    sortList.add(new Pair<>(conversation.getLastMessage().getMsgTime(),
                            conversation));
                }

            }

        }

        for (Pair<Long, EMConversation> sortItem : sortList) {
            EMConversation conversation = sortItem.second;
        }

    }

    /**
     * Called on each login and on logout, so every flag can be consumed once afterwards.
     */
    public void resetAllFlags() {
        flags.put("0", "1");
        flags.put("1", "1");
        flags.put("2", "1");
        flags.put("3", "1");
        flags.put("4", "1");
    }

    public void setFlag(String name) {
        flags.put(name, "1");
    }

    /**
     * The name must already be a key, since get returns null for an absent key and equals would
     * then throw. Example: after resetAllFlags, consumeFlag("2") returns true, a second call
     * returns false, and setFlag("2") makes it true again.
     */
    public boolean consumeFlag(String name) {
        if (flags.get(name).equals("1")) {
            flags.put(name, "0");
            return true;
        } else {
            return false;
        }
    }

    /**
     * 验证密码是否正确
     *
     * @param password 用户的当前密码
     * @param callback 用户获取请求结果的回调
     */
    public void verifyPassword(String password, final ResponseCallback callback) {
        String chiper = "";
        try {
            // If encryption throws, "passwd" is sent as an empty string.
            chiper = CryptoUtils.encrypt("YOUR_KEY", password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        params.put("sno", AccountManager.getInstance().getCurrentUser().getUserSno());
        params.put("passwd", chiper);
        params.put("cometicket", AccountManager.getInstance().getCometTicket());

        HttpClient.request(Request.Method.POST, brameza.commerce.api.ApiConfig.getApiUrl
                        (33),
                params, new JsonResponseListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            Log.e("验证密码结果", "json=" + json);
                            // Both outcomes use status 0; the result is carried in the payload
                            // text, "succeed" or "false", so callers must check the payload. A
                            // missing IsSucceed throws and gives status 1.
                            if (json.getBoolean("IsSucceed")) {
                                callback.onResult(0, 0, "succeed");
                            } else {
                                callback.onResult(0, 0, "false");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onResult(0, 1, "verifyPassword failed : " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(VolleyError error) {
                        // On network failure the payload is the VolleyError object itself, not a
                        // message string.
                        callback.onResult(0, 1, error);
                    }
                });
    }
}
