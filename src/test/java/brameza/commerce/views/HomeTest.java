/*
 * Drives MainActivity's home fragment under Robolectric against BackendServer, whose private
 * static data is reached by reflection and edited to change what the school answers. The auth,
 * config and user helpers push such edits through the app's own refresh or sign-in calls. They
 * then poll with waitFor until the app's stored state shows the change, so a test builds screens
 * only after the app has caught up. Every MainActivity built goes into homes, so leaveHomes can
 * detach its fragment from EventBus and AppConfigManager, whose registrations outlast a test.
 * Navigation is read by draining the application's started-activity queue through next and opened,
 * and popups and reminders through ShadowDialog.
 */
package brameza.commerce.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import brameza.commerce.AppTest;
import brameza.commerce.R;
import brameza.commerce.api.ApiConfig;
import brameza.commerce.model.AuthModel;
import brameza.commerce.net.AccountManager;
import brameza.commerce.net.AppConfigManager;
import brameza.commerce.net.AuthController;
import brameza.commerce.net.LoginController;
import brameza.commerce.net.ResponseCallback;
import brameza.commerce.net.SettingsController;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.utils.StringUtils;
import brameza.commerce.utils.ThemeUtils;
import brameza.commerce.views.auth_code.AuthCodeActivity;
import brameza.commerce.views.offlineqrcode.OfflineQrCodeActivity;
import brameza.commerce.views.offlineqrcode.OfflineQrCodeManager;
import brameza.karics.library.zxing.android.CaptureActivity;
import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen (HomeFragment3 in MainActivity) against the backend stand-in, and the rules it rests on.
 * A tall screen lays out the whole news page.
 */
@Config(qualifiers = "h2000dp")
public class HomeTest extends AppTest {

    /** The backend stand-in's school (0: 9911600, 1: 9910205): what the school's server answers. */
    static JsonObject school(int i) throws Exception {
        // The field is static, hence get(null) below; the JsonObject returned is the live tree the
        // server answers from, so properties added to it change every later reply.
        Field f = BackendServer.class.getDeclaredField("data");
        f.setAccessible(true);
        // The index picks an entry of the "schools" array; an index past its end makes
        // JsonArray.get throw rather than return null.
        return ((JsonObject) f.get(null)).getAsJsonArray("schools").get(i).getAsJsonObject();
    }

    /** The school's feature string, taken in by the app's own refresh. */
    static void auth(String s) throws Exception {
        // Only school 0 is edited; the refresh is asynchronous, so the wait below polls AuthModel
        // until the stored feature string equals s before returning.
        school(0).addProperty("auth", s);
        AuthController.refreshAuth();
        waitFor("auth " + s, () -> s.equals(AuthModel.load().strAuth));
    }

    /**
     * Both config keys go into the same config object and arrive with one refresh; the wait checks
     * only the offline flag as it lands in prefs.
     */
    static void config(String newPayment, String offline) throws Exception {
        JsonObject c = school(0).getAsJsonObject("config");
        c.addProperty("isNewPayment", newPayment);
        c.addProperty("is_support_offline_qr_code", offline);
        AppConfigManager.getInstance().refresh();
        waitFor("config", () -> PrefsUtils.getString("is_support_offline_qr_code").equals(offline));
    }

    /**
     * Signs in with the fixed student account and holds until the sign-in's feature string, all
     * seven flags set to 1, is stored.
     */
    static void user() throws Exception {
        signIn("20230001", "123456");
        waitFor("auth", () -> "1111111".equals(AuthModel.load().strAuth));
    }

    /** The backend forgets the user's token (signed out on the web). */
    static void expire() throws Exception {
        // A GET to the Logout endpoint with the app's current comet ticket, so the backend drops
        // the token while the app still holds it; the reply is closed unread.
        new URL(ApiConfig.getBaseUrl() + "/Phone/Logout?cometicket=" + AccountManager.getInstance().getCometTicket())
                .openStream().close();
    }

    /**
     * Every MainActivity a test builds, for leaveHomes to detach after the test.
     */
    final List<MainActivity> homes = new ArrayList<>();

    /**
     * setup() takes the activity through create, start and resume, so the home fragment is
     * attached and has begun loading when this returns.
     */
    MainActivity main(Intent i) {
        MainActivity m = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        homes.add(m);
        return m;
    }

    /** The homes stop taking events, as closed screens do (the bus and the config outlive a test). */
    @After
    public void leaveHomes() {
        // A test may build several homes (the language test builds three); each one's fragment is
        // detached.
        for (MainActivity m : homes) {
            // The home fragment sits in main_container; it is both the EventBus subscriber and the
            // AppConfigManager listener.
            Fragment f = m.getSupportFragmentManager().findFragmentById(R.id.main_container);
            EventBus.getDefault().unregister(f);
            // Without these two calls a fragment from an earlier test would still react to events
            // and config refreshes fired in later ones.
            AppConfigManager.getInstance().unregisterListener((ResponseCallback) f);
        }
    }

    /**
     * Builds a home and holds until the category label and the first news page ("News 10") show,
     * i.e. the first page has loaded.
     */
    MainActivity home() throws Exception {
        MainActivity m = main(null);
        // Polls the whole text tree of the activity each time, so it passes only once both the
        // category header and the news rows are rendered.
        waitFor("home", () -> texts(m).contains("全部\n") && texts(m).contains("News 10"));
        // Launches made while the home starts up are discarded, so next() and opened() see only
        // what a later tap starts.
        shadowOf(m.getApplication()).clearNextStartedActivities();
        return m;
    }

    /** A tap; ButterKnife's click debounce re-enables clicks on the next turn of the main looper. */
    static void click(Activity a, int id) {
        // performClick runs the handler synchronously; the idle below lets the debounce reset
        // before the next tap in the same test.
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static Intent next() {
        // Starts posted to the main looper are run first, so a tap's launch is queued before the
        // queue is read; returns null when nothing was started.
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The one-element array lets the lambda keep the intent it popped; the intent is consumed, so
     * each launch can be asserted once.
     */
    static Intent opened(Class<?> c) throws Exception {
        Intent[] i = new Intent[1];
        // Repeats next() until it yields an intent, for launches that wait on a network reply.
        waitFor(c.getSimpleName(), () -> (i[0] = next()) != null);
        assertEquals(c.getName(), i[0].getComponent().getClassName());
        return i[0];
    }

    /**
     * One character per id in order: 'V' for VISIBLE, '-' for both INVISIBLE and GONE; "VVV--"
     * means the first three of five shown.
     */
    static String visible(Activity a, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(a.findViewById(id).getVisibility() == View.VISIBLE ? 'V' : '-');
        }
        return s.toString();
    }

    /**
     * Plays a scan without the capture screen: taps the scan menu, takes its for-result intent and
     * feeds back RESULT_OK with the text under the "result" extra.
     */
    static void scan(MainActivity m, String text) {
        click(m, R.id.menu3_view);
        Intent scan = shadowOf(m).getNextStartedActivityForResult().intent;
        // Clears any other launch so that what the result starts is the next one read.
        shadowOf(m.getApplication()).clearNextStartedActivities();
        shadowOf(m).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", text));
    }

    @Test
    public void homeLoadsAndPages() throws Exception {
        user();
        MainActivity m = home();
        // The message header fills in after the home itself; waiting for one of its rows makes the
        // order check below see it.
        waitFor("message header", () -> texts(m).contains("Top up"));
        String t = texts(m);
        // The exact order of the header, menus, category, message header and first news titles,
        // top to bottom.
        assertTrue(t, t.startsWith("Demo University\n授权码\n付款码\n扫一扫\n卡包\n充值\n我的账单\n反馈\n全部\n"
                + "最新消息\n更多\n03-03 18:10\nShop\n03-02 09:30\nTop up\n新闻\nCard centre hours\nNew canteen opens\n"));
        SmartRefreshLayout r = m.findViewById(R.id.refresh_view);
        // An unconsumed downward scroll of 50 at the list's end makes the refresh layout load
        // more; page 2 is appended after News 10.
        r.onNestedScroll(m.findViewById(R.id.content_view), 0, 0, 0, 50);
        waitFor("page 2", () -> texts(m).endsWith("News 10\nNews 11\nNews 12\n"));
        r.autoRefresh(); // pull: page 1 again, and the banner of the config kept by now
        // A refresh replaces the list with page 1 again, so the text now ends with News 9 and News
        // 10 rather than page 2's rows.
        waitFor("page 1", () -> texts(m).endsWith("News 9\nNews 10\n"));
        View banner = m.findViewById(R.id.convenientBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's first child is its ViewPager; two pages come from the config kept by now.
        assertEquals(2, ((ViewPager) ((ViewGroup) banner).getChildAt(0)).getAdapter().getCount());
    }

    @Test
    public void menusFollowTheFeatureString() throws Exception {
        user();
        config("0", "false");
        auth("0111100"); // 4 on, 0 off: no card package; 6 off: no language
        MainActivity m = home();
        int[] menus = {R.id.menu1_view, R.id.menu2_view, R.id.menu3_view, R.id.menu4_view, R.id.language_view};
        // With that string only menus 1 to 3 show; menu 4 and the language toggle are hidden.
        assertEquals("VVV--", visible(m, menus));
        auth("1001111"); // 1 and 2 off
        // A fresh home is built to read visibility, while the taps below use the first home, so
        // they test the feature string as it stands at tap time.
        assertEquals("----V", visible(home(), menus));
        auth("1111011"); // 4 off: the shown menus and the settings icon refuse
        for (int id : new int[]{R.id.menu1_view, R.id.menu2_view, R.id.menu3_view, R.id.menu4_view, R.id.home_settings}) {
            // Reset each turn so the assertion reads this tap's toast and not one left by the
            // previous tap.
            ShadowToast.reset();
            click(m, id);
            assertEquals("该功能暂未对您开放", ShadowToast.getTextOfLatestToast());
        }
        // None of the refused taps started a screen.
        assertNull(next());
        auth("1111111");
    }

    @Test
    public void signedOutMenusOpenLogin() throws Exception {
        // No sign-in here: every menu and the message icon lead to the web login instead of their
        // own screen.
        auth("1111111");
        config("0", "false");
        MainActivity m = home();
        for (int id : new int[]{R.id.menu1_view, R.id.menu2_view, R.id.menu3_view, R.id.menu4_view, R.id.home_pickcard}) {
            click(m, id);
            // opened consumes each launch, so each turn checks only its own tap.
            opened(WebLoginActivity.class);
        }
    }

    @Test
    public void menu1OpensTheAuthCode() throws Exception {
        user();
        click(home(), R.id.menu1_view);
        // The intent from the tap is used to build the auth code screen, which shows the signed-in
        // student number.
        Activity a = Robolectric.buildActivity(AuthCodeActivity.class, opened(AuthCodeActivity.class)).setup().get();
        assertTrue(texts(a).contains("20230001"));
    }

    @Test
    public void menu2ChecksTheTokenAndOpensThePaymentCode() throws Exception {
        user();
        config("0", "false");
        click(home(), R.id.menu2_view);
        // With the new payment flag off, the payment menu opens the older code screen, tagged with
        // the HOME key.
        assertEquals("HOME", opened(ScanQrcodePayActivity.class).getStringExtra("key"));
    }

    @Test
    public void menu2ByTheConfig() throws Exception {
        user();
        MainActivity m = home();
        click(m, R.id.menu2_view); // the given config: the new payment platform
        opened(NewScanQrcodePayActivity.class);
        // The offline flag now selects the offline code screen, even with the new payment flag
        // off.
        config("0", "true");
        click(m, R.id.menu2_view);
        Intent i = opened(OfflineQrCodeActivity.class);
        assertEquals("HOME", i.getStringExtra("key"));
        List<String> codes = OfflineQrCodeManager.getInstance().getCodes();
        assertTrue(codes.get(0).startsWith("0001")); // fetched for account 100001 when home opened
        // The offline screen shows the first fetched code, formatted by StringUtils.format.
        assertTrue(texts(Robolectric.buildActivity(OfflineQrCodeActivity.class, i).setup().get())
                .contains(StringUtils.format(codes.get(0))));
        config("0", "false");
        // With both flags off and the token dropped, the token check fails and login opens, still
        // carrying the HOME key.
        expire();
        click(m, R.id.menu2_view);
        assertEquals("HOME", opened(WebLoginActivity.class).getStringExtra("key"));
    }

    @Test
    public void menu3ScansAndOpensThePaymentPage() throws Exception {
        user();
        MainActivity m = home();
        click(m, R.id.menu3_view);
        // The first tap asks for a permission; the test grants it and reports the result as the
        // system would, 0 being PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest p = shadowOf(m).getLastRequestedPermission();
        shadowOf(m.getApplication()).grantPermissions(p.requestedPermissions);
        m.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[]{0});
        Intent scan = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals("HOME", scan.getStringExtra("TYPE"));
        // The real capture screen is built from the scan intent so its typed-text path produces
        // the result.
        CaptureActivity c = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        ((EditText) c.findViewById(R.id.capture_text)).setText("pay 42");
        c.findViewById(R.id.capture_ok).performClick();
        // Launches made by the permission flow are dropped, so opened() below reads the payment
        // page.
        shadowOf(m.getApplication()).clearNextStartedActivities();
        shadowOf(m).receiveResult(scan, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        // The payment page gets the account, student number and the scanned text URL-encoded: "pay
        // 42" arrives as pay%2B42.
        assertEquals("account=100001&sno=20230001&content=pay%2B42",
                opened(WebOpenPaymentActivity.class).getStringExtra("param"));
    }

    @Test
    public void scanResults() throws Exception {
        user();
        MainActivity m = home();
        // With storage permission already granted, the tap in scan() starts the scanner at once.
        shadowOf(m.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        scan(m, "user:20230001"); // a user code: no payment
        assertNull(next());
        assertNull(ShadowToast.getTextOfLatestToast());
        expire();
        // A payment scan with the token dropped opens login and tells the expiry in a toast.
        scan(m, "pay 1");
        opened(WebLoginActivity.class);
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        // No active network: the scan is refused with a network toast and nothing opens.
        shadowOf((ConnectivityManager) m.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        scan(m, "pay 2");
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        assertNull(next());
    }

    @Test
    public void menu4OpensTheAccountPage() throws Exception {
        user();
        click(home(), R.id.menu4_view);
        // The account page is opened as a web message page on the base URL.
        assertEquals(ApiConfig.getBaseUrl() + "/PPage/Account", opened(WebMessageActivity.class).getStringExtra("url"));
    }

    @Test
    public void settingsIconOpensSettings() throws Exception {
        user();
        click(home(), R.id.home_settings);
        opened(SystemSettingActivity.class);
    }

    @Test
    public void personIconAndMessageHeaderSwitchTabs() throws Exception {
        user();
        MainActivity m = home();
        click(m, R.id.home_person);
        // The person icon opens the account page in WebBaseActivity as a POST.
        Intent i = opened(WebBaseActivity.class);
        assertEquals(ApiConfig.getBaseUrl() + "/PPage/Account", i.getStringExtra("url"));
        assertTrue(i.getBooleanExtra("isPost", false));
        // The message header row only exists once messages load, so the tap waits for it.
        waitFor("message header", () -> texts(m).contains("Top up"));
        m.findViewById(R.id.msg).performClick();
        opened(HomeMsgActivity.class);
    }

    @Test
    public void languageToggleRestartsInTheOtherLanguage() throws Exception {
        // No sign-in is needed for the language toggle; the home first shows Chinese labels.
        auth("1111111");
        MainActivity m = home();
        assertTrue(texts(m).contains("充值\n"));
        click(m, R.id.language_view);
        // The toggle flips the stored language at once, before the restart.
        assertTrue(ThemeUtils.getInstance().isEnglish());
        Intent i = opened(MainActivity.class);
        // The restart clears the task, so the old home is not kept under the new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
        // Built through main() so the new home is detached after the test too.
        MainActivity en = main(i);
        waitFor("the English home", () -> texts(en).contains("Top up\nMy bills\nFeedback\nAll\n"));
        click(en, R.id.language_view);
        // A second toggle on the English home brings the language back and restarts again.
        assertFalse(ThemeUtils.getInstance().isEnglish());
        assertTrue(texts(main(opened(MainActivity.class))).contains("全部\n"));
    }

    @Test
    public void newMessageIconOpensTheMessages() throws Exception {
        user();
        MainActivity m = home();
        ImageView icon = m.findViewById(R.id.home_pickcard);
        // The message icon does nothing until the settings bring a message address.
        click(m, R.id.home_pickcard); // no message address yet
        assertNull(next());
        SettingsController.getInstance().refreshSettings();
        // The settings refresh swaps the icon to R.drawable.message once a new message is known.
        waitFor("new message", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.message);
        click(m, R.id.home_pickcard);
        // The address gets the signed-in student number as sno.
        assertEquals(ApiConfig.getBaseUrl() + "/PPage/Messages?sno=20230001",
                opened(WebMessageActivity.class).getStringExtra("url"));
    }

    @Test
    public void newsItemOpensItsPage() throws Exception {
        RecyclerView news = home().findViewById(R.id.content_view);
        // Positions 1 and 2 are two news rows; the first joins its three extras into the page
        // link.
        news.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent i = opened(WebOpenBeanAppActivity.class);
        assertEquals(ApiConfig.getBaseUrl() + "/privacy/demo",
                i.getStringExtra("baseurl") + i.getStringExtra("param1") + i.getStringExtra("param"));
        news.findViewHolderForAdapterPosition(2).itemView.performClick();
        i = opened(WebOpenBeanAppActivity.class);
        // The second row opens its image link, with the news title as the page title.
        assertEquals(ApiConfig.getBaseUrl() + "/img/news2.png New canteen opens",
                i.getStringExtra("baseurl") + " " + i.getStringExtra("title"));
    }

    /**
     * Builds a home, which shows the cached popup adverts, and returns what closePopups read.
     */
    String popups() throws Exception {
        home();
        return closePopups();
    }

    /** Closes the shown popup adverts one by one: what they showed. */
    static String closePopups() {
        // The same Dialog is reused: a close shows the next advert in it, and the loop ends once
        // it is no longer showing.
        Dialog d = ShadowDialog.getLatestDialog();
        String s = "";
        while (d != null && d.isShowing()) {
            // Each advert is recorded by its image's content description, e.g. "While cached;Once
            // per advert;".
            s += d.findViewById(R.id.popup_advert_image).getContentDescription() + ";";
            d.findViewById(R.id.popup_advert_close).performClick();
        }
        return s;
    }

    @Test
    public void popupAdvertsShowOncePerId() throws Exception {
        // The advert feed is fetched and cached under advertList before any home opens.
        LoginController.getInstance().loadHomeAdverts("");
        waitFor("adverts", () -> PrefsUtils.contains("advertList"));
        // advertIds holds the ids already shown; clearing it makes the first home show every
        // advert.
        PrefsUtils.remove("advertIds"); // as shown by other tests' screens
        assertEquals("While cached;Once per advert;", popups());
        // The second home skips the advert already shown, leaving only the one shown while cached.
        assertEquals("While cached;", popups());
    }

    @Test
    public void popupAdvertsOfAnEarlierFeedAreNotShownAgain() throws Exception {
        LoginController.getInstance().loadHomeAdverts("");
        waitFor("adverts", () -> PrefsUtils.contains("advertList"));
        PrefsUtils.remove("advertIds");
        popups();
        LoginController.getInstance().loadHomeAdverts(""); // the feed again, to the home shown
        // The refetch shows its popup on the home already open, without a new home.
        waitFor("popup", () -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("While cached;", closePopups());
    }

    @Test
    public void bannerAdvertsOpenTheirLinks() throws Exception {
        MainActivity m = home();
        LoginController.getInstance().loadBannerAdverts("");
        ViewPager pager = (ViewPager) ((ViewGroup) m.findViewById(R.id.convenientBanner)).getChildAt(0);
        // The banner's pager shows two pages once the banner feed arrives.
        waitFor("banner", () -> pager.getChildCount() == 2);
        pager.getChildAt(1).performClick(); // no link
        assertNull(next());
        pager.getChildAt(0).performClick();
        // The advert with a link opens it in a web message page.
        assertEquals(ApiConfig.getBaseUrl() + "/privacy/demo", opened(WebMessageActivity.class).getStringExtra("url"));
    }

    Dialog reminder(String kept) throws Exception {
        // Points the app at the second school before the settings refresh, so its reminder is
        // fetched and kept under "reminder".
        PrefsUtils.putString("School_id", "9910205");
        SettingsController.getInstance().refreshSettings();
        waitFor("reminder", () -> PrefsUtils.getString("reminder").contains(kept));
        home();
        // The reminder dialog shown by the new home, or null when none was shown.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void reminderShowsForItsSchool() throws Exception {
        Dialog d = reminder("Exam week");
        assertTrue(d.isShowing());
        // Title, body and the confirm button, read from the dialog's window.
        assertEquals("Exam week\nTop up your card before the exams.\n确定\n", texts(d.getWindow().getDecorView()));
    }

    @Test
    public void reminderKeepsItsIntervalAndDates() throws Exception {
        JsonObject r = school(1).getAsJsonObject("reminder");
        // A 24-hour interval; the kept reminder JSON then carries "24".
        r.addProperty("interval", "24");
        Dialog d = reminder("\"24\"");
        d.dismiss();
        home(); // shown less than 24 hours ago
        // Same dialog as before, so the second home showed no new one within the interval.
        assertSame(d, ShadowDialog.getLatestDialog());
        r.addProperty("interval", "0");
        r.addProperty("endDate", "2020-01-01 08:00");
        // With interval 0 the interval no longer holds it back, and the dialog is still not
        // replaced, so the end date keeps it from showing.
        assertSame(d, reminder("2020-01-01"));
    }

    @Test
    public void reminderSchoolWithNoReminderKeptOpensHome() throws Exception {
        PrefsUtils.putString("School_id", "9910205"); // before the settings bring its reminder
        home();
        // No reminder kept yet for that school, so the home opens with no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void moreListsTheMessages() throws Exception {
        user();
        MainActivity m = home();
        waitFor("message header", () -> texts(m).contains("更多"));
        m.findViewById(R.id.more).performClick();
        Activity a = Robolectric.buildActivity(HomeMsgActivity.class, opened(HomeMsgActivity.class)).setup().get();
        // The message list shows each title with its time, newest first.
        waitFor("messages", () -> texts(a).contains("Shop\n03-03 18:10\nTop up\n03-02 09:30\nCanteen\n03-01 12:05\n"));
    }

    @Test
    public void messageHeaderNeedsTwoRows() throws Exception {
        user();
        MainActivity m = home();
        View header = m.findViewById(R.id.msg);
        // With the first account's messages the header shows.
        waitFor("message header", () -> header.getVisibility() == View.VISIBLE);
        signIn("T0002", "abcdef"); // one message
        ((SmartRefreshLayout) m.findViewById(R.id.refresh_view)).autoRefresh();
        // After refreshing with an account that has one message, the header is hidden.
        waitFor("header hidden", () -> header.getVisibility() == View.GONE);
    }

    @Test
    public void newsFallsBackToTheCachedRows() throws Exception {
        // The first home loads the news and keeps the rows, which the second home shows after the
        // backend stops.
        home();
        BackendServer.stop();
        MainActivity m = main(null);
        waitFor("cached news", () -> texts(m).contains("Card centre hours\nNew canteen opens\n"));
    }
}
