/*
 * Robolectric tests of the web login screen, ICBCPayActivity and the JavaScript bridge that a web
 * screen registers as "AndroidFunc", calling the bridge's methods the way its page would. host
 * builds a WebBaseActivity on a page and js takes the bridge object from the shadow WebView. enc
 * encrypts arguments with CryptoUtils for the bridge calls that take them that way. next, loaded
 * and toast then read what the screen started, loaded or showed. The test instance also subscribes
 * to EventBus: tests that check posted events register it, and off unregisters it after every
 * test.
 */
package brameza.commerce.views;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brameza.xuepay.cordova.MyCordovaWebViewActivity;
import com.brameza.xuepay.ui.activity.ICBCPayActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import brameza.commerce.AppTest;
import brameza.commerce.R;
import brameza.commerce.api.ApiConfig;
import brameza.commerce.component.MessageDialog;
import brameza.commerce.net.AccountManager;
import brameza.commerce.net.LoginController;
import brameza.commerce.utils.CryptoUtils;
import brameza.commerce.utils.PrefsUtils;
import brameza.karics.library.zxing.android.CaptureActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web login, ICBC pay and the page's bridge as the WebView calls it, against the backend stand-in. */
public class WebTest extends AppTest {
    private static final String BASE = ApiConfig.getBaseUrl();
    /**
     * The query ends in "clientyype=" so that each test appends the client type ("app",
     * "app_alipay" or "app_weixin"). The biz_content carries the shop name and amount that the pay
     * screen shows.
     */
    private static final String BILL = "app_id=A1&msg_id=M1&sign=S1&biz_content="
            + "{\"payAmount\":\"1250\",\"amount\":\"12.50\",\"shopName\":\"Canteen\"}&clientyype=";
    private final List<String> events = new ArrayList<>();

    @Subscribe
    public void on(JSOpenPageInterface.AliPayTextEvent e) { events.add("ali " + e.text); }

    @Subscribe
    public void on(JSOpenPageInterface.WeChatTextEvent e) { events.add("wx " + e.text); }

    @Subscribe
    public void on(JSOpenPageInterface.AccountChangedEvent e) { events.add("account"); }

    @After
    public void off() {
        // Unregistering after every test keeps a registered instance from receiving events posted
        // by later tests.
        EventBus.getDefault().unregister(this);
    }

    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** A web screen as the bridge opens it, showing a backend page. */
    private static WebBaseActivity host() {
        return open(WebBaseActivity.class, new Intent().putExtra("url", BASE + "/PPage/Account"));
    }

    private static JSOpenPageInterface js(BaseWebActivity a) {
        // The bridge is the object that the screen registered on its WebView, cast so that tests
        // can call its methods directly.
        return (JSOpenPageInterface) shadowOf(a.webView).getJavascriptInterface("AndroidFunc");
    }

    private static String enc(String s) throws Exception {
        return CryptoUtils.encrypt("YOUR_KEY", s);
    }

    private static Intent next(Activity a) {
        // Returns null when nothing was started, which the tests use to assert that a call opened
        // nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String loaded(BaseWebActivity a) {
        // Returns the URL that was last passed to loadUrl, including javascript: calls that the
        // bridge makes back into the page.
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    /** Taps the view (ButterKnife takes one tap a frame: the looper runs after each). */
    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String toast() {
        // The looper is idled first, because toasts raised from posted work would otherwise not
        // have been shown yet.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String missing(String what) {
        // The message shown when a pay app is missing, formatted with the name of the service.
        return RuntimeEnvironment.getApplication().getString(R.string.stubs_pay_app_missing, what);
    }

    private static boolean redirect(BaseWebActivity a, String url) {
        // True means the screen's WebViewClient handled the URL itself instead of letting the
        // WebView load it.
        return shadowOf(a.webView).getWebViewClient().shouldOverrideUrlLoading(a.webView, url);
    }

    /** Where the login page's form sends the WebView (the form posted as the page does). */
    private static String loginRedirect() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/Phone/Login").openConnection();
        // Redirects are not followed, so the Location header, where the form sends the browser,
        // can be read and then fed to redirect().
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write("sno=20230001&password=123456".getBytes());
        return c.getHeaderField("Location");
    }

    @Test
    public void loginPageRedirectSignsInAndOpensHome() throws Exception {
        // The user is cleared first, so that the sign-in below is caused only by the redirect.
        AccountManager.getInstance().clearUser();
        WebLoginActivity a = open(WebLoginActivity.class, new Intent());
        assertTrue(loaded(a).startsWith(BASE + "/Phone/Login?schoolid=9911600&clientType=android"));
        assertTrue(redirect(a, loginRedirect()));
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals("张三", AccountManager.getInstance().getCurrentUser().getUserName());
        // The auth model and the chat identity arrive after MainActivity starts, so the test waits
        // for both.
        waitFor("auth and chat sign-in", () -> PrefsUtils.contains("authModel") && AccountManager.getInstance().imInfo != null);
        assertEquals("im20230001", AccountManager.getInstance().imInfo.strIMId);
        String alias = a.getSharedPreferences("jpush_stand_in", 0).getString("alias", "");
        // The push alias is stored encrypted, with '+' and '/' swapped for '*' and '|', so they
        // are swapped back before decrypting. The result is the school id and the student number
        // joined by '_'.
        assertEquals("9911600_20230001", CryptoUtils.decrypt(alias.replace('*', '+').replace('|', '/')));
    }

    @Test
    public void cancelClosesOtherPagesLoadAndTheLogoutNotice() throws Exception {
        WebLoginActivity a = open(WebLoginActivity.class, new Intent());
        // A different backend page is not intercepted and raises no MessageDialog.
        assertFalse(redirect(a, BASE + "/Phone/Answer"));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof MessageDialog && d.isShowing());
        }
        // Only the cancel URL is intercepted, and it closes the screen without starting anything.
        assertTrue(redirect(a, BASE + "/brameza2m/login_cancled"));
        assertTrue(a.isFinishing());
        assertNull(next(a));
        // The "Logout" extra makes the screen show a notice. The loop keeps the last MessageDialog
        // that is still showing.
        a = open(WebLoginActivity.class, new Intent().putExtra("Logout", "Logout"));
        MessageDialog notice = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            notice = d instanceof MessageDialog && d.isShowing() ? (MessageDialog) d : notice;
        }
        assertTrue(texts(notice.getWindow().getDecorView()).contains("你的账号在别的设备登录，请重新登录\n确定"));
        notice.findViewById(R.id.message_dialog_positive).performClick();
        assertFalse(notice.isShowing());
    }

    @Test
    public void icbcBillPickedMethodSubmitsUnpaid() {
        ICBCPayActivity a = open(ICBCPayActivity.class, new Intent().putExtra("payArgs", BILL + "app"));
        // The bill is parsed from payArgs, so the pay method label, the shop and the amount appear
        // in that order.
        assertTrue(texts(a).contains("支付方式\nCanteen\n12.50\n"));
        tap(a, R.id.ll_icbc_pay_ali_pay);
        tap(a, R.id.btn_icbc_pay_submit);
        // Submitting with a method picked shows the progress dialog, and the call then ends in the
        // failure toast.
        assertTrue(ICBCPayActivity.progressDialog.isShowing());
        assertEquals("支付失败", toast());
    }

    @Test
    public void noPickEmptyBillAndEachMethodsService() {
        ICBCPayActivity a = open(ICBCPayActivity.class, new Intent().putExtra("payArgs", BILL + "app"));
        CheckBox ali = a.findViewById(R.id.cb_ali_pay);
        tap(a, R.id.ll_icbc_pay_ali_pay);
        // A second tap on the same row unchecks it, so the submit that follows is refused for
        // having no method.
        tap(a, R.id.ll_icbc_pay_ali_pay);
        assertFalse(ali.isChecked());
        tap(a, R.id.btn_icbc_pay_submit);
        assertEquals("请选择支付方式！", toast());
        tap(a, R.id.ll_icbc_pay_ali_pay);
        // Picking another method unchecks the previous one, so at most one box is ever checked.
        tap(a, R.id.ll_icbc_pay_weChat_pay);
        assertFalse(ali.isChecked());
        tap(a, R.id.btn_icbc_pay_submit);
        assertEquals(missing("WeChat Pay"), toast());
        tap(a, R.id.ll_icbc_pay_icbc_pay);
        assertFalse(((CheckBox) a.findViewById(R.id.cb_weChat_pay)).isChecked());
        tap(a, R.id.btn_icbc_pay_submit);
        assertEquals(missing("ICBC"), toast());
        // Empty payArgs makes the screen report that the bill could not be read.
        open(ICBCPayActivity.class, new Intent().putExtra("payArgs", ""));
        assertEquals("获取账单失败！请重新提交", toast());
    }

    @Test
    public void openPageAndOpenTitlePageOpenTitledColouredScreens() throws Exception {
        WebBaseActivity a = host();
        // The "||"-separated fields after the path turn into the extras. Here the screen is posted
        // (isPost), the URL keeps only the path with its query, the title comes from sMenuName
        // "News", and the bar colour is FF0000, which is Color.RED.
        js(a).openPage(enc("/PPage/Messages?sMenuName=News&sno=1||1||1||FF0000"));
        Intent i = next(a);
        assertTrue(i.getBooleanExtra("isPost", false));
        WebBaseActivity page = open(WebBaseActivity.class, i);
        assertEquals(BASE + "/PPage/Messages?sMenuName=News&sno=1", loaded(page));
        assertEquals("News", ((TextView) page.findViewById(R.id.web_title)).getText().toString());
        assertEquals(Color.RED, ((ColorDrawable) page.findViewById(R.id.web_title_bar).getBackground()).getColor());
        // openTitlePage takes the title from the last field ("Bills") and the bar colour from
        // 00FF00, giving Color.GREEN.
        js(a).openTitlePage(enc("/PPage/Account||0||1||1||00FF00||Bills"));
        page = open(WebBaseActivity.class, next(a));
        assertEquals(BASE + "/PPage/Account", loaded(page));
        assertEquals("Bills", ((TextView) page.findViewById(R.id.web_title)).getText().toString());
        assertEquals(Color.GREEN, ((ColorDrawable) page.findViewById(R.id.web_title_bar).getBackground()).getColor());
    }

    @Test
    public void cordovaPagesAbsoluteUrlsAndUntitledPages() throws Exception {
        WebBaseActivity a = host();
        // An absolute URL containing CordovaPlugIn=1 opens MyCordovaWebViewActivity instead of
        // WebBaseActivity, and the "||0" suffix is stripped.
        js(a).openPage(enc("http://example.org/app?CordovaPlugIn=1||0"));
        Intent i = next(a);
        assertEquals(MyCordovaWebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("http://example.org/app?CordovaPlugIn=1", loaded(open(MyCordovaWebViewActivity.class, i)));
        // When every field is zero and the title is empty, the intent has an empty titletext and
        // no titlecolor at all.
        js(a).openTitlePage(enc("http://example.org/t||0||0||0||0||"));
        i = next(a);
        assertEquals("http://example.org/t", i.getStringExtra("url"));
        assertEquals("", i.getStringExtra("titletext"));
        assertNull(i.getStringExtra("titlecolor"));
    }

    @Test
    public void openPayOpensThePaymentCodeWithTheCoupon() throws Exception {
        WebBaseActivity a = host();
        // The argument splits on '|' into QuanID and content, and key is always "COUPON".
        js(a).openPay(enc("Q7|shop 12"));
        Intent i = next(a);
        assertEquals(ScanQrcodePayActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("COUPON Q7 shop 12", i.getStringExtra("key") + " " + i.getStringExtra("QuanID") + " " + i.getStringExtra("content"));
    }

    /** The scanner's answer goes back to the page: appended to the URL, or to onScanResult with the page's id. */
    @Test
    public void scanResultsReturnToThePage() throws Exception {
        WebBaseActivity a = host();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This form takes a URL prefix, and the scanned code is appended to it; OpenScan instead
        // passes an id that comes back with the result.
        js(a).openScanFunction(BASE + "/PPage/Payment?content=");
        scan(a, "PAY42");
        assertEquals(BASE + "/PPage/Payment?content=PAY42", loaded(a));
        js(a).OpenScan("b7");
        scan(a, "DOOR1");
        assertEquals("javascript:onScanResult(\"b7\",\"DOOR1\")", loaded(a));
    }

    private static void scan(WebBaseActivity a, String code) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The scanner is started with request code 100. The code typed into the screen goes back
        // as the result intent to the web screen.
        assertEquals(100, r.requestCode);
        CaptureActivity scanner = open(CaptureActivity.class, r.intent);
        ((EditText) scanner.findViewById(R.id.capture_text)).setText(code);
        scanner.findViewById(R.id.capture_ok).performClick();
        shadowOf(a).receiveResult(r.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void valuesKeptAndCopied() {
        WebBaseActivity a = host();
        js(a).saveValues("k", "v1");
        // A value saved through one screen can be read through a newly built one, so it outlives
        // the screen. A missing key reads as "".
        assertEquals("v1", js(host()).readValues("k"));
        assertEquals("", js(a).readValues("none"));
        // Common copies its argument to the clipboard unchanged.
        js(a).Common("CODE 123");
        assertEquals("CODE 123", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void shareAndWeixinOpenTheirChoosers() {
        WebBaseActivity a = host();
        // Four '|' fields (link, image, title, description) produce a chooser. The wrapped send
        // intent has the title as subject and the description, a newline and the link as text.
        js(a).SharedCommon("http://x/n|http://x/i.png|Title|Desc");
        Intent send = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Title|Desc\nhttp://x/n", send.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + send.getStringExtra(Intent.EXTRA_TEXT));
        // With only three fields nothing is started.
        js(a).SharedCommon("http://x/n|http://x/i.png|Title");
        assertNull(next(a));
        js(a).openWeixin("/PPage/Payment?x=1");
        Intent view = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        // The path is made absolute with BASE and gets "&sourcetype=0" appended; the chooser wraps
        // a view intent for it.
        assertEquals(BASE + "/PPage/Payment?x=1&sourcetype=0", view.getDataString());
    }

    @Test
    public void giveAccountKeepsItAndRenewsTheCodes() throws Exception {
        signIn("20230001", "123456");
        EventBus.getDefault().register(this);
        // giveAccount stores the account, posts a single AccountChangedEvent, and later writes a
        // renewed pay list.
        js(host()).giveAccount("100009");
        assertEquals("100009", AccountManager.getInstance().getCurrentUser().getAccount());
        assertEquals("[account]", events.toString());
        waitFor("the renewed pay list", () -> PrefsUtils.contains("loadBarCodeFKM"));
    }

    @Test
    public void synObjectHandsEachPayToItsService() throws Exception {
        // This screen is paused behind the one built next, so it shows that only the screen in
        // front loads what SynObject receives.
        WebBaseActivity below = Robolectric.buildActivity(WebBaseActivity.class,
                new Intent().putExtra("url", BASE + "/PPage/Account")).setup().pause().get();
        WebBaseActivity a = host();
        js(a).SynObject(enc("https://openapi.alipay.com/gateway.do?x=1"));
        assertEquals("https://openapi.alipay.com/gateway.do?x=1", loaded(a));
        assertEquals(BASE + "/PPage/Account", loaded(below)); // only the screen in front takes it
        // The command is the first '&' field, and the fields after it are its arguments; every pay
        // app missing here ends in its own toast.
        js(a).SynObject(enc("SPayWeChat&tok1"));
        assertEquals(missing("WeChat Pay"), toast());
        js(a).SynObject(enc("unionpayapp&tn1"));
        assertEquals(missing("UnionPay"), toast());
        js(a).SynObject(enc("OpenOtherApp&bankapp://pay&http://x/get"));
        assertEquals("http://x/get", next(a).getDataString());
        // "app_weixin" needs the WeChat app and gets the missing toast, while the other two client
        // types end in the failure toast.
        for (String type : new String[]{"app", "app_alipay", "app_weixin"}) {
            js(a).SynObject(enc("AwakenICBCPaySDK&" + URLEncoder.encode(BILL + type, "UTF-8")));
            assertEquals(type.equals("app_weixin") ? missing("WeChat Pay") : "支付失败", toast());
        }
        js(a).SynObject(enc("OpenABCWeChat&partnerid=p&prepayid=pp&package=Sign=WXPay&noncestr=n&timestamp=1&sign=s"));
        assertEquals("没有安装微信", toast());
        // OpenABCPay opens WebABCPayActivity on the third field (the TOKEN URL) and closes this
        // screen.
        js(a).SynObject(enc("OpenABCPay&x&" + BASE + "/abc?TOKEN=t1&" + BASE + "/back&" + BASE + "/get"));
        Intent i = next(a);
        assertEquals(WebABCPayActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(BASE + "/abc?TOKEN=t1", loaded(open(WebABCPayActivity.class, i)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void avatarAlipayPageAndAppWithoutFallback() throws Exception {
        signIn("20230001", "123456");
        WebBaseActivity a = host();
        // SaveAvatar is passed unencrypted. The test waits until the saved avatar value is longer
        // than 100 characters.
        js(a).SynObject("SaveAvatar");
        waitFor("the photo", () -> PrefsUtils.getString("AvaUrl").length() > 100);
        // An HTML form is loaded as data with loadDataWithBaseURL, not through loadUrl.
        js(a).SynObject(enc("<form action=\"https://openapi.alipay.com/gateway.do\"></form>"));
        assertTrue(shadowOf(a.webView).getLastLoadDataWithBaseURL().data.startsWith("<form"));
        // With a package that is not installed and no fallback URL, the failure toast is shown.
        js(a).SynObject(enc("OpenOtherApp&com.none.app&"));
        assertEquals("打开失败", toast());
    }

    @Test
    public void miniProgramSpeechAndPagePicture() {
        WebBaseActivity a = host();
        // The third '&' field reaches the WeChat SDK as the app id, as its log shows. The request
        // fails and nothing is started.
        js(a).WXMiniProgram("gh_1&pages/index&wxid1");
        StringBuilder log = new StringBuilder(); // WeChat's SDK got the page's app id; no WeChat here, nothing opened
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            log.append(l.msg).append('\n');
        }
        assertTrue(log.toString(), log.toString().contains("appId = wxid1") && log.toString().contains("sendReq failed"));
        assertNull(next(a));
        js(a).GetVoiceText("Card topped up", "");
        ShadowLooper.idleMainLooper();
        // The text is spoken through the bridge's tts only after the looper runs.
        assertTrue(shadowOf(js(a).tts).getSpokenTextList().contains("Card topped up"));
        js(a).cutPage("");
        // cutPage turns on the drawing cache only after a delay, so it is still off until the
        // looper is advanced by one second.
        assertFalse(a.webView.isDrawingCacheEnabled());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(a.webView.isDrawingCacheEnabled());
    }

    @Test
    public void serviceCenterFlagAndPayTexts() {
        WebBaseActivity a = host();
        LoginController.getInstance().resetAllFlags();
        // The flag is consumed first, so that it reads true below only because
        // refreshServiceCenter set it again.
        LoginController.getInstance().consumeFlag("1");
        js(a).refreshServiceCenter();
        assertTrue(LoginController.getInstance().consumeFlag("1"));
        // Registration comes only now, so events holds just the two pay texts, in the order they
        // were posted.
        EventBus.getDefault().register(this);
        js(a).ForAliPayText("a1");
        js(a).ForWeChatText("w1");
        assertEquals("[ali a1, wx w1]", events.toString());
    }
}
