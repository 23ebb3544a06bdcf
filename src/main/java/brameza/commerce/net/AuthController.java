/*
 * Keeps the app's feature switches as one static string in which each position is a flag.
 * loadAuthModel fills that cache once from the stored AuthModel. refreshAuth asks the server for a
 * new model, replaces the cache, saves it and notifies the shared callback. The isFeatureN methods
 * each read one position and reload from storage when the string is empty. The URL and text
 * getters read fields of the same cached model without a null check, so loadAuthModel or a
 * successful refresh must run before them.
 */
package brameza.commerce.net;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import app.log.AppLogger;
import brameza.commerce.api.ApiConfig;
import brameza.commerce.application.XuePayApplication;
import brameza.commerce.model.AuthModel;
import brameza.commerce.network.HttpClient;
import brameza.commerce.network.JsonResponseListener;
import brameza.commerce.utils.LogUtils;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.utils.StringUtils;

/**
 * Description: 用于统一保存控制权限相关的请求、解析、缓存
 * <p/> 发送请求：获取相应的功能点授权
 */
public class AuthController {
    /**
     * Notified with (10, 0, null) after a successful refresh; nothing in this class assigns it, so
     * it stays null unless set from outside.
     */
    private static ResponseCallback callback;

    //用于缓存相关授权信息
    private static AuthModel authModel;

    //字符串形式的权限标志
    private static String authString;

    static {
        // Starts empty, so before any load isFunctionOpen returns false and the isFeatureN methods
        // fall back to reading the stored model.
        authString = "";
    }

    /**
     * Description: 初始化权限model，保存了各项功能的授权情况
     */
    public static void loadAuthModel() {
        // Only the first call loads; later calls keep whatever is cached, including a model
        // installed by refreshAuth.
        if (authModel == null) {
            authModel = AuthModel.load();
            authString = authModel.strAuth;
            Log.e("AuthController", "authModel =======" + authModel);

            // A stored string of any length other than seven is replaced by a fixed
            // seven-character default. For example, an empty string becomes "1001110", so
            // isFunctionOpen is true, isFeature1Enabled and isFeature2Enabled are false,
            // isFeature4Enabled is true and isFeature6Enabled is false.
            if (authString.length() != 7)
                authString = "1001110";
        }
    }

    /**
     * 请求服务器刷新功能点授权并缓存
     */
    public static void refreshAuth() {
        // If the package lookup on the next lines throws, code stays 0 and uniqueid stays null, so
        // neither "version" nor "IMEI" is sent.
        PackageManager manager = XuePayApplication.getContext().getPackageManager();
        int code = 0;
        String uniqueid = null;
        try {
            code = manager.getPackageInfo(XuePayApplication.getContext().getPackageName(), 0).versionCode;

            TelephonyManager tm = (TelephonyManager) XuePayApplication.getContext().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The permission check comes first, so the short-circuit means getDeviceId is never
            // called without READ_PHONE_STATE. Each branch stores its id under its own preference
            // key, so the other key may still hold an earlier value.
            if (!EasyPermissions.hasPermissions(XuePayApplication.getContext(), Manifest
                    .permission
                    .READ_PHONE_STATE) ||
                    tm == null || tm.getDeviceId() == null) {//未授权处理
                uniqueid =
                        Settings.Secure.getString(XuePayApplication.getContext().getContentResolver
                                        (),
                                Settings.Secure.ANDROID_ID);
                PrefsUtils.putString("android_id", uniqueid);

            } else {
                uniqueid = tm.getDeviceId();
                PrefsUtils.putString("imei", uniqueid);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String schoolName = PrefsUtils.getString("schoolName");
        Map<String, String> params = new HashMap<>();
        //默认学校ID
        String defaultSchoolCode = "9911600";
        // The school id sent is always this fixed value and is never read from preferences; only
        // schoolName comes from stored data.
        params.put("schoolid", defaultSchoolCode);
        params.put("clientType", "android");
        if (!StringUtils.isEmpty(uniqueid)) {
            // Whichever id was chosen is sent under "IMEI", even when it is the ANDROID_ID.
            params.put("IMEI", uniqueid);
        }
        if (code != 0) {
            params.put("version", String.valueOf(code));
        }
        if (!StringUtils.isEmpty(schoolName)) {
            params.put("schoolName", schoolName);
        }

        LogUtils.d("AuthController-refreshAuth:params= " + params);
        // The request is asynchronous, so the cache and the callback change only later, when the
        // listener runs.
        HttpClient.request(Request.Method.POST, brameza.commerce.api.ApiConfig.getApiUrl
                        (61),
                params, new JsonResponseListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        LogUtils.d("AuthController-refreshAuth:success= " + json.toString());
                        Log.e("首页功能点", "   " + json.toString());
                        // Success is a substring test on the whole JSON text, so "true" anywhere
                        // in the response counts. Otherwise the cache is left unchanged and the
                        // callback is not called.
                        if (json != null && json.toString().contains("true")) {
                            // The new model is used as returned, with no seven-character default
                            // applied. save() persists it, so AuthModel.load returns it on the
                            // next start.
                            AuthController.authModel = new AuthModel(json);
                            authString = authModel.strAuth;
                            AppLogger.e("首页功能点:%s", authString);
                            authModel.save();
                            if (callback != null) {
                                callback.onResult(10, 0, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(VolleyError error) {
                        // On failure the cached flags stay as they were and the callback is not
                        // called.
                        LogUtils.d("AuthController-refreshAuth:failed= " + error.getMessage());
                    }
                });
    }

    /**
     * 功能点0和功能点4是否均开启
     */
    public static boolean isFunctionOpen() {
        // Any character other than '0' counts as on here, while the isFeatureN methods need
        // exactly '1'.
        return authString.length() != 0 && authString.charAt(4) != '0' && authString.charAt(0) !=
                '0';
    }

    /**
     * 功能点1是否开启
     */
    public static boolean isFeature1Enabled() {
        // The fallback load skips the seven-character default, so the length check below is what
        // guards shorter strings.
        if (StringUtils.isEmpty(authString)) {
            authString = AuthModel.load().strAuth;
        }
        // Example: with "1001110", charAt(1) is '0' and the method returns false.
        return authString != null && authString.length() > 1 && authString.charAt(1) == '1';
    }

    /**
     * 功能点2是否开启
     */
    public static boolean isFeature2Enabled() {
        if (StringUtils.isEmpty(authString)) {
            authString = AuthModel.load().strAuth;
        }
        return authString != null && authString.length() > 2 && authString.charAt(2) == '1';
    }

    /**
     * 功能点4是否开启
     */
    public static boolean isFeature4Enabled() {
        if (StringUtils.isEmpty(authString)) {
            authString = AuthModel.load().strAuth;
        }
        return authString != null && authString.length() > 4 && authString.charAt(4) == '1';
    }

    /**
     * 功能点6是否开启
     */
    public static boolean isFeature6Enabled() {
        if (StringUtils.isEmpty(authString)) {
            authString = AuthModel.load().strAuth;
        }
        return authString != null && authString.length() > 6 && authString.charAt(6) == '1';
    }

    /**
     * Result has the form "<shareContent> : <baseUrl><downUrl>".
     */
    public static String getShareContent() {
        return authModel.strShareContent + " : " + brameza.commerce.api.ApiConfig.getBaseUrl() +
                authModel.strDownUrl;
    }

    public static String getDownloadUrl() {
        return brameza.commerce.api.ApiConfig.getBaseUrl() + authModel.strDownUrl;
    }

    public static String getTel() {
        return authModel.strTel;
    }

    public static String getCopyRight() {
        return authModel.strCopyRight;
    }

    public static String getChangeLoginUrl() {
        return brameza.commerce.api.ApiConfig.getBaseUrl() + authModel.strChanggLoginUrl;
    }

    /**
     * 退出登录地址
     */
    public static String getLogoutUrl() {
        return brameza.commerce.api.ApiConfig.getBaseUrl() + authModel.strLogoutUrl;
    }

    /**
     * 调查问卷入口Url
     */
    public static String getAnswerUrl() {
        return brameza.commerce.api.ApiConfig.getBaseUrl() + authModel.strAnswerUrl;
    }

    /**
     * @return 用于跳转的网页版账户管理地址
     */
    public static String getAccountUrl() {
        // Built from a fixed path and not from the model, so it works before any load.
        return brameza.commerce.api.ApiConfig.getBaseUrl() + "/PPage/Account";
    }

    public static AuthModel.SeasBean getSeasBean() {
        // Unlike the getters above, these two return null when nothing has been loaded.
        return authModel == null ? null : authModel.seasBean;
    }

    public static AuthModel.PrivacyPolicyBean getPrivacyPolicyBean() {
        return authModel == null ? null : authModel.privacyPolicyBean;
    }

    /**
     * 保存seaName
     */
    public static void setSeaName(String seaName) {
        // Kept in preferences rather than in AuthModel, so refreshAuth never overwrites it.
        PrefsUtils.putString("seaName", seaName);
    }

    public static String getSeaName() {
        return PrefsUtils.getString("seaName");
    }
}
