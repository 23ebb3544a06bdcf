/*
 * Exercises LoginController, AccountManager and AuthController against the backend server that
 * AppTest starts. Every test begins signed out. call turns a ResponseCallback request into a
 * blocking {code, result} pair, flags drains the five login flags, and freshAuth nulls
 * AuthController's static authModel so that loads start as in a new process. Results are checked
 * through preferences, the t_person table, EventBus events and plain HTTP.
 */
package brameza.commerce.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brameza.xuepay.db.DatabaseHelper;
import com.brameza.xuepay.util.fingerprint.GestureFingerprintStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.function.Consumer;

import brameza.commerce.AppTest;
import brameza.commerce.api.ApiConfig;
import brameza.commerce.application.XuePayApplication;
import brameza.commerce.domian.SplashPresenter;
import brameza.commerce.model.AuthModel;
import brameza.commerce.model.SelectSchoolListInfo;
import brameza.commerce.model.UserMe;
import brameza.commerce.utils.CryptoUtils;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.views.newhome.HomeFragment3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** LoginController's and AuthController's public calls against the backend, and the rules they rest on. */
public class ControllersTest extends AppTest {
    private final LoginController login = LoginController.getInstance();
    private final AccountManager accounts = AccountManager.getInstance();
    /**
     * Counts BannerLoadedEvent deliveries while this test object is registered on EventBus.
     */
    private int banners;

    @Before
    public void signedOut() {
        // clearUser gives the signed-out state: cometTicket "0" and an empty sno, as
        // loginUriCancelAndBadJson checks.
        accounts.clearUser();
    }

    /** Runs a call and waits for its callback: {code, result}. */
    private static Object[] call(Consumer<ResponseCallback> request) throws Exception {
        // r[0] holds the boxed code and stays null until the callback has run, which is what the
        // wait polls. The type argument is ignored.
        Object[] r = new Object[2];
        request.accept((type, code, result) -> {
            r[0] = code;
            r[1] = result;
        });
        waitFor("the reply", () -> r[0] != null);
        return r;
    }

    /** Signs in on the login page without handing the redirect to the app: the app's token is replaced. */
    private static void signInElsewhere(String sno, String password) throws IOException {
        // Differs from AppTest.signIn only in never calling handleLoginUri.
        HttpURLConnection c = (HttpURLConnection) new URL(ApiConfig.getBaseUrl() + "/Phone/Login").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("sno=" + sno + "&password=" + password).getBytes("UTF-8"));
        }
        assertEquals(302, c.getResponseCode());
    }

    /** Consumes the five flags: "1" for each that was set. */
    private String flags() {
        StringBuilder sb = new StringBuilder();
        // The flags are named "0" to "4". consumeFlag reports whether a flag was set, so a second
        // flags() call straight after returns "00000".
        for (int i = 0; i < 5; i++) {
            sb.append(login.consumeFlag(String.valueOf(i)) ? 1 : 0);
        }
        return sb.toString();
    }

    /** As on a fresh start: no auth model loaded yet. */
    private static void freshAuth() throws Exception {
        // authModel is a private static field, so it is cleared by reflection; a null receiver is
        // what Field.set takes for a static field.
        Field f = AuthController.class.getDeclaredField("authModel");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** isFunctionOpen, isFeature1/2/4/6Enabled as 0/1. */
    private static String features() {
        // The character order matches the array: the function switch first, then features 1, 2, 4
        // and 6.
        boolean[] on = {AuthController.isFunctionOpen(), AuthController.isFeature1Enabled(),
                AuthController.isFeature2Enabled(), AuthController.isFeature4Enabled(), AuthController.isFeature6Enabled()};
        StringBuilder sb = new StringBuilder();
        for (boolean b : on) {
            sb.append(b ? 1 : 0);
        }
        return sb.toString();
    }

    private static void refreshAuth() throws Exception {
        freshAuth();
        AuthController.loadAuthModel();
        AuthController.refreshAuth();
        // The wait ends once the authModel preference exists.
        waitFor("the auth model", () -> PrefsUtils.contains("authModel"));
    }

    @Test
    public void loginUriSavesTheUser() throws Exception {
        signIn("20230001", "123456");
        UserMe user = accounts.getCurrentUser();
        assertEquals("20230001 张三 100001 Computer Science", user.getUserSno() + " " + user.getUserName() + " "
                + user.getAccount() + " " + user.getDepartmentName());
        // The backend token begins with "T", the sno and "x". AccountManager also uses it as the
        // comet ticket.
        assertTrue(user.getToken().startsWith("T20230001x"));
        assertEquals(user.getToken(), accounts.getCometTicket());
        assertEquals("1", accounts.getLoginType());
        assertTrue(PrefsUtils.getBoolean("new_logged_in"));
    }

    @Test
    public void loginSetsFlagsPushAliasAndChatAccount() throws Exception {
        // Drains flags left over from earlier steps, so the later "11111" comes from this sign-in
        // alone.
        flags();
        signIn("20230001", "123456");
        assertEquals("11111", flags());
        SharedPreferences push = XuePayApplication.getContext().getSharedPreferences("jpush_stand_in", 0);
        String alias = push.getString("alias", "");
        // The alias is stored with '+' written as '*' and '/' written as '|'. Swapping them back
        // gives the text CryptoUtils.decrypt takes, and it must decrypt to the school id, an
        // underscore and the sno.
        assertEquals("9911600_20230001", CryptoUtils.decrypt(alias.replace('*', '+').replace('|', '/')));
        String tags = push.getStringSet("tags", null).toString();
        assertTrue(tags, tags.contains("9911600_20230001") && !tags.contains("110101200001010011")); // no identity number
        // the signed chat-account request (ParamSigner, checked by the backend) reaches AccountManager.parseUser
        waitFor("the chat account", () -> accounts.imInfo != null);
        assertEquals("im20230001 impw1", accounts.imInfo.strIMId + " " + accounts.imInfo.strIMPwd);
    }

    @Test
    public void loginUriCancelAndBadJson() {
        String base = ApiConfig.getBaseUrl() + "/brameza2m";
        // handleLoginUri codes: 1 for the cancel path, and 3 both for a truncated, doubly
        // percent-encoded JSON value and for an empty one.
        assertEquals(1, login.handleLoginUri(base + "/login_cancled"));
        assertEquals(3, login.handleLoginUri(base + "?json=%257Bsno%253A"));
        assertEquals(3, login.handleLoginUri(base + "?json="));
        // A failed URI saves nothing, so the signed-out defaults remain.
        assertEquals("0", accounts.getCometTicket());
        assertEquals("", accounts.getCurrentUser().getUserSno());
    }

    @Test
    public void checkTokenValid() throws Exception {
        signIn("T0002", "abcdef");
        assertEquals(0, call(login::checkToken)[0]);
    }

    @Test
    public void checkTokenReplacedAndSignedOut() throws Exception {
        signIn("20230001", "123456");
        signInElsewhere("20230001", "123456");
        Object[] r = call(login::checkToken);
        // checkToken gives 2 with "token expired" once the backend has replaced the token. With no
        // user at all, it gives 1.
        assertEquals(2, r[0]);
        assertEquals("token expired", r[1]);
        accounts.clearUser();
        assertEquals(1, call(login::checkToken)[0]);
    }

    @Test
    public void fetchUserInfoKeepsTheRow() throws Exception {
        signIn("20230001", "123456");
        String token = accounts.getCometTicket();
        // The row is polled rather than read once, because it may be written after the reply code
        // arrives.
        assertEquals(0, call(c -> login.fetchUserInfo(token, c))[0]);
        SQLiteDatabase db = new DatabaseHelper(XuePayApplication.getContext()).getReadableDatabase();
        String[] row = new String[1];
        waitFor("the t_person row", () -> {
            try (Cursor c = db.rawQuery("select user_phoneNumber, department_code, user_account, sourcetype "
                    + "from t_person where user_sno=?", new String[]{"20230001"})) {
                if (c.moveToFirst()) {
                    row[0] = c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3);
                }
            }
            return row[0] != null;
        });
        // The columns come back as phone, department code, account and sourcetype, and sourcetype
        // equals the session token.
        assertEquals("13800000001 D01 100001 " + token, row[0]);
    }

    @Subscribe
    public void onBanners(HomeFragment3.BannerLoadedEvent event) {
        banners++;
    }

    @Test
    public void advertsAreKeptAndAnnounced() throws Exception {
        // A sticky AdvertRefreshEvent left over from earlier would satisfy the wait at once, so it
        // is removed before loading.
        EventBus.getDefault().removeStickyEvent(HomeFragment3.AdvertRefreshEvent.class);
        EventBus.getDefault().register(this);
        login.loadBannerAdverts("");
        login.loadHomeAdverts("");
        // banners must be exactly 1, so a doubled BannerLoadedEvent would make the wait time out.
        waitFor("the adverts", () -> banners == 1
                && EventBus.getDefault().getStickyEvent(HomeFragment3.AdvertRefreshEvent.class) != null);
        EventBus.getDefault().unregister(this);
        assertTrue(PrefsUtils.getString("bannerList").contains("banner2.png"));
        assertTrue(PrefsUtils.getString("advertList").contains("popup1.png"));
    }

    @Test
    public void logout2ClearsTheUser() throws Exception {
        signIn("20230001", "123456");
        Context context = XuePayApplication.getContext();
        // Lock data for this school and user is set up first, so that logout2 has something to
        // clear.
        new SplashPresenter(context).saveGesture("9911600", "20230001", "0,1,2,5");
        new GestureFingerprintStore(context).enableFingerprint("9911600", "20230001");
        // Drains the flags, so the "11111" below is set by logout2 itself.
        flags();
        login.logout2();
        assertEquals("0", accounts.getCometTicket());
        assertEquals("0", accounts.getLoginType());
        assertNull(accounts.imInfo);
        assertFalse(PrefsUtils.getBoolean("new_logged_in"));
        assertEquals("11111", flags());
        // logout2 also removes the saved push alias.
        assertFalse(context.getSharedPreferences("jpush_stand_in", 0).contains("alias"));
        // the user's lock data goes too
        assertFalse(new SplashPresenter(context).isGestureSet("9911600", "20230001"));
        assertFalse(new GestureFingerprintStore(context).isFingerprintEnabled("9911600", "20230001"));
    }

    @Test
    public void schoolListIsSignedAndRead() throws Exception {
        // Needs no sign-in. The result object is the parsed list of SelectSchoolListInfo.
        Object[] r = call(login::loadSchoolList);
        assertEquals(0, r[0]);
        StringBuilder sb = new StringBuilder();
        for (SelectSchoolListInfo s : (List<SelectSchoolListInfo>) r[1]) {
            sb.append(s.getSchoolId()).append(' ').append(s.getSchoolName()).append(' ').append(s.getSchoolCode()).append(';');
        }
        // Each entry lists the school's id, name and code, in the order the backend returns them.
        assertEquals("9911600 Demo University demo;9910205 Reminder College rc;", sb.toString());
    }

    @Test
    public void verifyPasswordRight() throws Exception {
        signIn("T0002", "abcdef");
        // A correct password gives the result "succeed".
        assertEquals("succeed", call(c -> login.verifyPassword("abcdef", c))[1]);
    }

    @Test
    public void verifyPasswordWrong() throws Exception {
        signIn("20230001", "123456");
        Object[] r = call(c -> login.verifyPassword("1234567", c));
        // A wrong password is not an error: the code stays 0 and the result is the string "false".
        assertEquals(0, r[0]);
        assertEquals("false", r[1]);
    }

    @Test
    public void flagsAreResetSetAndConsumedOnce() {
        // resetAllFlags sets all five flags, each consume clears one, and setFlag("1") sets only
        // the second position.
        login.resetAllFlags();
        assertEquals("11111", flags());
        assertEquals("00000", flags());
        login.setFlag("1");
        assertEquals("01000", flags());
    }

    @Test
    public void refreshAuthTakesTheSchoolsFeatures() throws Exception {
        refreshAuth();
        // The seven-character AUTH "1111111" turns every checked switch on.
        assertEquals("11111", features());
        assertEquals("010-12345678 Demo University card centre", AuthController.getTel() + " " + AuthController.getCopyRight());
        assertEquals("Green", AuthController.getSeasBean().getSeas().get(1).getTitle());
        assertEquals("/privacy/demo", AuthController.getPrivacyPolicyBean().url);
        assertEquals("1111111", AuthModel.load().strAuth);
    }

    /**
     * The switches read AUTH positions 0, 1, 2, 4 and 6. "0110001" gives "01101", and the default
     * "1001110" gives "10010".
     */
    @Test
    public void featureStringFallsBackToSevenChars() throws Exception {
        freshAuth();
        AuthController.loadAuthModel(); // nothing kept yet: "1001110"
        assertEquals("10010", features());
        freshAuth();
        PrefsUtils.putString("authModel", "{\"Obj\":{\"AUTH\":\"0110001\"}}");
        AuthController.loadAuthModel();
        assertEquals("01101", features());
        freshAuth();
        // "011" is not seven characters long, so the default string applies again.
        PrefsUtils.putString("authModel", "{\"Obj\":{\"AUTH\":\"011\"}}");
        AuthController.loadAuthModel();
        assertEquals("10010", features());
    }

    @Test
    public void urlsAreServed() throws Exception {
        refreshAuth();
        String base = ApiConfig.getBaseUrl();
        assertEquals(base + "/Phone/Logout", AuthController.getLogoutUrl());
        assertTrue(AuthController.getShareContent().endsWith(" : " + AuthController.getDownloadUrl()));
        for (String url : new String[]{AuthController.getLogoutUrl(), AuthController.getChangeLoginUrl(),
                AuthController.getAnswerUrl(), AuthController.getAccountUrl(), AuthController.getDownloadUrl()}) {
            // Each URL must answer 200 from the backend, so every one of them points at a served
            // path.
            assertEquals(url, 200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        }
    }
}
