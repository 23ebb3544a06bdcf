/*
 * Opens each payment-code screen directly with a "key" extra, as the home and the page's JS would,
 * and checks the code it shows against BackendServer. The code is read from the screen's own field
 * by shown and followed through the backend. sent reads BackendServer's private static "shown" map
 * to see that the screen's websocket has handed it over; post plays a till or a door calling the
 * backend; pay waits until the pushed reply finishes the screen and starts its result screen. kept
 * fills the code cache and the account list in prefs as the app stores them, which the offline,
 * picker and refusal tests then change. Most tests loop over SCREENS so both screens meet the same
 * cases.
 */
package brameza.commerce.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import brameza.commerce.AppTest;
import brameza.commerce.R;
import brameza.commerce.api.ApiConfig;
import brameza.commerce.net.AccountRefresher;
import brameza.commerce.utils.CryptoUtils;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.utils.StringUtils;
import brameza.commerce.views.new_qrcode.manager.QrCodeManager;
import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The payment code screens, opened with their own intents as the home page and the page's JS open them,
 * against the backend stand-in; then the code cache, the refusals and the offline branch they rest on.
 */
public class PayTest extends AppTest {

    /**
     * Both screens share the layout ids the tests read (tv_bankcard, tv_barcode, img_QRCode and
     * others).
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(ScanQrcodePayActivity.class, ScanQrCodeForChongQingGongShangActivity.class);

    /**
     * The queue is cleared first so a later getNextStartedActivity sees only what this screen
     * starts; a null key is allowed and is tested below.
     */
    private static <T extends Activity> T open(Class<T> screen, String key) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("key", key);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String shown(Activity a) {
        // The field that holds each screen's current code; null until the first code arrives, and
        // any other Activity type fails the cast.
        return a instanceof ScanQrcodePayActivity ? ((ScanQrcodePayActivity) a).codeNum
                : ((ScanQrCodeForChongQingGongShangActivity) a).currentBarcode;
    }

    /** The code the screen shows, once one shows. */
    private static String code(Activity a) throws Exception {
        // Codes come from the network, so this polls until the field is set.
        waitFor("a code", () -> shown(a) != null);
        return shown(a);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String post(String path, String form) throws Exception {
        // A fresh connection per call; redirects are not followed, so the reply read is the one
        // the path gives.
        HttpURLConnection c = (HttpURLConnection) new URL(ApiConfig.getBaseUrl() + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        // setDoOutput makes HttpURLConnection send the form as a POST body.
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // The "\A" delimiter reads the whole reply body as one token; an empty body makes next()
        // throw.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Whether the app's websocket has handed the code to the backend. */
    private static boolean sent(String code) throws Exception {
        Field shown = BackendServer.class.getDeclaredField("shown");
        shown.setAccessible(true);
        // The map is read under BackendServer's class lock, the same monitor a synchronized static
        // method there takes.
        synchronized (BackendServer.class) {
            return ((Map<?, ?>) shown.get(null)).containsKey(code);
        }
    }

    /** A till takes the shown code: the screen the backend's push opens (the code screen closes). */
    private static Intent pay(Activity a, String form) throws Exception {
        // The code is read before posting, e.g. "code=<code>&amount=5", because the screen may
        // change it afterwards.
        String code = shown(a);
        waitFor("the websocket to get the code", () -> sent(code));
        assertTrue(post("/pos/pay", "code=" + code + form).contains("\"pushed\":true"));
        // Both conditions are needed: the pushed result starts the result screen and finishes the
        // code screen.
        waitFor("the pushed result", () -> shadowOf(a).peekNextStartedActivity() != null && a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** The codes of the first account kept as the app keeps them, and the account list as the picker keeps it. */
    private static List<String> kept() throws Exception {
        // Removing the account list first makes the refresh fetch the first account's codes; the
        // wait holds until five are cached.
        PrefsUtils.remove("BARCODELIST");
        AccountRefresher.getInstance().refreshBarcodes("HOME");
        waitFor("kept codes", () -> AccountRefresher.getInstance().getCachedBarcodes("HOME").size() == 5);
        // The account list is then put back from the "Obj" field of the loadBarCodeFKM reply, as
        // the picker keeps it.
        PrefsUtils.putString("BARCODELIST", new JSONObject(PrefsUtils.getString("loadBarCodeFKM")).getString("Obj"));
        return AccountRefresher.getInstance().getCachedBarcodes("HOME");
    }

    @Test
    public void homeShowsTheCodesRenewsThemAndOpensThePushedResult() throws Exception {
        signIn("20230001", "123456");
        ScanQrcodePayActivity pay = open(ScanQrcodePayActivity.class, "HOME");
        String first = code(pay);
        // The number under the barcode is the code with spaces inserted.
        assertEquals(first, text(pay, R.id.tv_barcode).replace(" ", ""));
        assertNotNull(((ImageView) pay.findViewById(R.id.img_QRCode)).getDrawable());
        assertNotNull(((ImageView) pay.findViewById(R.id.img_barcode)).getDrawable());
        assertEquals("Campus card 100001", text(pay, R.id.tv_bankcard));
        // after the code's lifetime a fresh code of the account shows (pref EXPIRES: the reply's lifetime)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // EXPIRES holds the lifetime from the reply, here 60 seconds.
        waitFor("the renewed codes", () -> "60".equals(PrefsUtils.getString("EXPIRES")));
        assertNotEquals(first, pay.codeNum);
        Intent result = pay(pay, "&amount=5");
        assertEquals(ScanPayResultActivity.class.getName(), screen(result));
        assertEquals("HOME", result.getStringExtra("payType"));
        Activity shown = Robolectric.buildActivity(ScanPayResultActivity.class, result).setup().get();
        // The result screen names the amount, the till and the account.
        assertTrue(texts(shown), texts(shown).contains("Paid 5.00 to POS with Campus card 100001"));
    }

    @Test
    public void withoutAPayTypeTheHomeCodesShow() throws Exception {
        signIn("20230001", "123456");
        for (Class<? extends Activity> screen : SCREENS) {
            // A null key makes the screen show the home account's codes.
            Activity pay = open(screen, null);
            code(pay);
            assertEquals("Campus card 100001", text(pay, R.id.tv_bankcard));
        }
    }

    @Test
    public void leavingTheScreenClosesItsWebsocket() throws Exception {
        signIn("20230001", "123456");
        for (Class<? extends Activity> screen : SCREENS) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("key", "HOME");
            ActivityController<? extends Activity> pay = Robolectric.buildActivity(screen, intent).setup();
            String code = code(pay.get());
            waitFor("the websocket to get the code", () -> sent(code));
            // Destroying the screen closes its websocket, after which the backend no longer lists
            // the code.
            pay.pause().stop().destroy();
            waitFor("the websocket to close", () -> !sent(code));
        }
    }

    @Test
    public void pickedAccountMovesFirstAndItsCodesAreAsked() throws Exception {
        signIn("20230001", "123456");
        for (Class<? extends Activity> screen : SCREENS) {
            // Called each turn because the pick below reorders the kept list.
            kept();
            Activity pay = open(screen, "HOME");
            code(pay);
            pay.findViewById(R.id.tv_bankcard).performClick();
            ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_picker_list);
            // Picks the second account in the picker dialog.
            list.performItemClick(null, 1, 1);
            ShadowLooper.idleMainLooper();
            JSONArray kept = new JSONArray(PrefsUtils.getString("BARCODELIST"));
            // The picked account moves first and the former first follows it.
            assertEquals("2", kept.getJSONObject(0).getString("VALUE"));
            assertEquals("1", kept.getJSONObject(1).getString("VALUE"));
            // The picked account's reply finishes the screen with its toast.
            waitFor("the account's reply", pay::isFinishing);
            assertEquals("Bank card 100002", text(pay, R.id.tv_bankcard));
            assertEquals("The account is frozen", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void pullToRefreshShowsFreshCodesThatTheDoorReads() throws Exception {
        signIn("20230001", "123456");
        // a pull ends in the widget's refresh listener (its spinner's animation needs a drawn window)
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        for (Class<? extends Activity> screen : SCREENS) {
            QrCodeManager.getInstance().clearCache();
            Activity pay = open(screen, "HOME");
            String first = code(pay);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(pay.findViewById(R.id.refresh_root))).onRefresh();
            waitFor("fresh codes", () -> "60".equals(PrefsUtils.getString("EXPIRES")));
            // A pull replaces the shown code, with the cache cleared at the start of the turn.
            assertNotEquals(first, shown(pay));
            Intent door = pay(pay, "&door=Gate+1");
            // The door reply reaches the screen as a "|"-joined timestamp extra; the form's
            // "Gate+1" arrives decoded as "Gate 1".
            assertTrue(door.getStringExtra("timestamp").matches("brameza_0\\|.*\\|Gate 1"));
            Activity opened = Robolectric.buildActivity(OpenDoorSucActivity.class, door).setup().get();
            assertTrue(texts(opened).contains("开门成功"));
        }
    }

    @Test
    public void offlineShowsTheKeptCodesElseTheNetworkMessage() throws Exception {
        signIn("20230001", "123456");
        List<String> kept = kept();
        BackendServer.stop();
        Context app = RuntimeEnvironment.getApplication();
        // No backend and no network: the screens must work from the kept codes alone.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int i = 0; i < 2; i++) {
            Activity pay = open(SCREENS.get(i), "HOME");
            ShadowLooper.idleMainLooper();
            // Each screen takes the next kept code: turn 0 shows kept[0] and leaves kept[1..4],
            // turn 1 shows kept[1] and leaves kept[2..4].
            assertEquals(kept.get(i), shown(pay));
            assertEquals("Campus card 100001", text(pay, R.id.tv_bankcard));
            assertEquals(kept.subList(i + 1, 5), AccountRefresher.getInstance().getCachedBarcodes("HOME"));
            // The screen stays open while it shows a kept code.
            assertTrue(!pay.isFinishing());
        }
        QrCodeManager.getInstance().clearCache();
        for (Class<? extends Activity> screen : SCREENS) {
            ShadowToast.reset();
            open(screen, "HOME");
            // With the cache cleared there is nothing to show, so the network toast is raised.
            assertTrue(ShadowToast.showedToast(app.getString(R.string.err_network_unaviliable)));
        }
    }

    @Test
    public void keptAccountsWithoutACodeUrlAreAskedAgain() throws Exception {
        signIn("20230001", "123456");
        for (Class<? extends Activity> screen : SCREENS) {
            kept();
            // The kept account has no code URL, so the screen asks for the account again and shows
            // its codes.
            PrefsUtils.putString("BARCODELIST", "[{\"VALUE\":\"1\"}]");
            Activity pay = open(screen, "HOME");
            code(pay);
            assertEquals("Campus card 100001", text(pay, R.id.tv_bankcard));
        }
    }

    /** Opens the screen and the backend refuses: its message shows, the screen closes, login opens when asked. */
    private static void refused(Class<? extends Activity> screen, String message, boolean login) throws Exception {
        // A refusal finishes the screen; the toast then holds the backend's message.
        Activity a = open(screen, "HOME");
        waitFor("the refusal", a::isFinishing);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(a).getNextStartedActivity();
        // login says whether the screen also opened the web login.
        assertEquals(login, next != null && screen(next).equals(WebLoginActivity.class.getName()));
    }

    /** Kept codes and the account picked first: the screen asks for that account's codes at once. */
    private static void pick(String value) throws Exception {
        kept();
        // The picked account carries its code URL, so the screen asks for that account's codes at
        // once.
        PrefsUtils.putString("BARCODELIST", "[{\"VALUE\":\"" + value + "\",\"PARAM5\":\"/api/41\",\"SNAME\":\"c\"}]");
    }

    @Test
    public void refusalsShowTheirMessageExpiredSignInsGoToLogin() throws Exception {
        signIn("T0002", "abcdef");
        for (Class<? extends Activity> screen : SCREENS) {
            pick("9");
            // Account 9 is unknown and account 4 reported lost; neither opens login.
            refused(screen, "No such account", false);
            pick("4");
            refused(screen, "The card has been reported lost", false);
        }
        pick("3");
        post("/Phone/Login", "sno=T0002&password=abcdef"); // a sign-in elsewhere replaces the app's token
        for (Class<? extends Activity> screen : SCREENS) {
            refused(screen, "Your account has signed in on another device", true);
        }
        startBackend(); // a fresh backend knows no token of the app
        for (Class<? extends Activity> screen : SCREENS) {
            refused(screen, "Your sign-in has expired, please sign in again", true);
        }
        QrCodeManager.getInstance().clearCache(); // nothing kept: the account list is asked first, its refusal told
        for (Class<? extends Activity> screen : SCREENS) {
            // Asking for the account list, the expiry is told by toast alone and login is not
            // opened.
            refused(screen, "Your sign-in has expired, please sign in again", false);
        }
    }

    @Test
    public void noPayAccountClosesWithTheLoadMessage() throws Exception {
        signIn("20230001", "123456");
        Field data = BackendServer.class.getDeclaredField("data");
        data.setAccessible(true);
        ((JsonObject) data.get(null)).getAsJsonObject("payAccounts").add("20230001", new JsonArray());
        for (Class<? extends Activity> screen : SCREENS) {
            // No accounts: the screen closes with the load-error string, without login.
            refused(screen, RuntimeEnvironment.getApplication().getString(R.string.err_load_data), false);
        }
    }

    @Test
    public void tapsOpenTheLargeCodes() throws Exception {
        signIn("20230001", "123456");
        for (Class<? extends Activity> screen : SCREENS) {
            Activity pay = open(screen, "HOME");
            code(pay);
            int[] taps = {R.id.img_QRCode, R.id.img_barcode, R.id.tv_barcode};
            for (int i = 0; i < taps.length; i++) {
                pay.findViewById(taps[i]).performClick();
                // Read after the tap, since each large screen gets the code shown at that moment.
                String code = shown(pay);
                Intent large = shadowOf(pay).getNextStartedActivity();
                // The QR image opens the QR screen with type 1; the barcode image and its number
                // open the barcode screen with type 2.
                Class<? extends Activity> shows = i == 0 ? QrCodeActivity.class : BarCodeActivity.class;
                assertEquals(shows.getName(), screen(large));
                assertEquals(i == 0 ? 1 : 2, large.getIntExtra("type", 0));
                assertEquals(code, large.getStringExtra("code_num"));
                Activity big = Robolectric.buildActivity(shows, large).setup().get();
                // The large screen shows the same code, formatted by StringUtils.format.
                assertEquals(StringUtils.format(code), text(big, R.id.tv_code));
                assertNotNull(((ImageView) big.findViewById(R.id.img_code)).getDrawable());
            }
        }
    }

    @Test
    public void thePageOpensTheCouponCode() throws Exception {
        signIn("20230001", "123456");
        // A bare Activity hosts the JS interface so that its start can be read.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // The decrypted text splits on "|" into the coupon id and its title, as the assertions
        // below show.
        new JSOpenPageInterface(page).openPay(CryptoUtils.encrypt("YOUR_KEY", "Q7|Canteen coupon"));
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals("COUPON", intent.getStringExtra("key"));
        assertEquals("Q7", intent.getStringExtra("QuanID"));
        ScanQrcodePayActivity pay = Robolectric.buildActivity(ScanQrcodePayActivity.class, intent).setup().get();
        code(pay);
        // For a coupon the title shows where the account name would, and the iv_xyb view is
        // hidden.
        assertEquals("Canteen coupon", text(pay, R.id.tv_bankcard));
        assertEquals(View.GONE, pay.findViewById(R.id.iv_xyb).getVisibility());
        Intent result = pay(pay, "&amount=3");
        Activity shown = Robolectric.buildActivity(ScanPayResultActivity.class, result).setup().get();
        // The result screen shows the coupon-used line before the payment line.
        assertTrue(texts(shown).matches("(?s).*优惠券已使用\n.*Paid 3.00 .*"));
    }

    @Test
    public void cardPackageSchoolShowsTheIdentityCard() throws Exception {
        signIn("20230001", "123456");
        // The kept school config names a card-package school, so the screen shows the identity
        // card's fields.
        PrefsUtils.putString("schoolConfig", "{\"schoolid\":\"9910690\"}");
        ScanQrcodePayActivity pay = open(ScanQrcodePayActivity.class, "HOME");
        assertEquals(code(pay), text(pay, R.id.tv_barcode).replace(" ", ""));
        for (String s : new String[]{"校园卡", "张三", "20230001", "Computer Science", "Student   card"}) {
            assertTrue(s, texts(pay).contains(s + "\n"));
        }
    }

    @Test
    public void somethingNearShowsTheNoticeItsButtonHidesIt() throws Exception {
        signIn("20230001", "123456");
        // A proximity sensor with a range of 5; a reading of 0 counts as something near.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(5);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(sensor);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity pay = open(screen, "HOME");
            View notice = pay.findViewById(R.id.ll_qr_security_notice);
            assertEquals(View.GONE, notice.getVisibility());
            // The event reaches the screen's listener synchronously, so the notice shows at once.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0}).build());
            assertEquals(View.VISIBLE, notice.getVisibility());
            // The notice's button hides it again.
            pay.findViewById(R.id.qr_security_button).performClick();
            assertEquals(View.GONE, notice.getVisibility());
        }
    }

    @Test
    public void chongqingScreenShowsTheTeacherOrStudentCard() throws Exception {
        signIn("T0002", "abcdef");
        ScanQrCodeForChongQingGongShangActivity cq = open(ScanQrCodeForChongQingGongShangActivity.class, "HOME");
        code(cq);
        // A staff account shows the teacher group and hides the student group.
        assertEquals(View.VISIBLE, cq.findViewById(R.id.cqgs_group_teacher).getVisibility());
        assertEquals(View.GONE, cq.findViewById(R.id.cqgs_group_student).getVisibility());
        assertEquals("Li Si T0002 Library 200002 Campus card 200002", text(cq, R.id.userName) + " "
                + text(cq, R.id.userZhiGongHao) + " " + text(cq, R.id.userDanWei) + " " + text(cq, R.id.userZhangHao)
                + " " + text(cq, R.id.tv_bankcard));
        Intent result = pay(cq, "&amount=5");
        assertEquals(ScanPayResultActivity.class.getName(), screen(result));
        assertTrue(result.getStringExtra("PayResult").startsWith("Paid 5.00 to POS with Campus card 200002"));

        // The student account then shows the student group, and a door reply opens the door
        // screen.
        signIn("20230001", "123456");
        cq = open(ScanQrCodeForChongQingGongShangActivity.class, "HOME");
        code(cq);
        assertEquals(View.VISIBLE, cq.findViewById(R.id.cqgs_group_student).getVisibility());
        assertEquals("张三 CS 2023", text(cq, R.id.userName_Student) + " " + text(cq, R.id.userBanJi));
        assertEquals(OpenDoorSucActivity.class.getName(), screen(pay(cq, "&door=Gate")));
    }

    @Test
    public void codeCacheShownCodesLeaveItFreshCodesFillItWithTheirLifetime() throws Exception {
        signIn("20230001", "123456");
        AccountRefresher refresher = AccountRefresher.getInstance();
        // Nothing is cached before kept() fills the home codes.
        assertTrue(refresher.getCachedBarcodes("HOME").isEmpty());
        List<String> kept = kept();
        // Showing a code removes it from the front of the cache, leaving kept[1..4].
        refresher.onBarcodeShown("HOME");
        assertEquals(kept.subList(1, 5), refresher.getCachedBarcodes("HOME"));
        List<Object> fresh = new ArrayList<>();
        // The callback's result is the fresh code list, which replaces the cache.
        refresher.loadBarcodes("0", "1", "/api/41", "HOME", 0, (type, code, result) -> fresh.add(result));
        waitFor("fresh codes", () -> !fresh.isEmpty());
        assertEquals(fresh.get(0), refresher.getCachedBarcodes("HOME"));
        assertEquals("60", PrefsUtils.getString("EXPIRES"));
        // Coupon codes are cached apart from home codes, so that cache is still empty.
        assertTrue(refresher.getCachedBarcodes("COUPON").isEmpty());
        PrefsUtils.putString("BARCODELIST", "[{\"VALUE\":\"5\",\"PARAM5\":\"/api/41\"}]"); // the account shown first
        // With account 5 first in the list, the refresh fetches that account's codes, which start
        // with "0003".
        refresher.refreshBarcodes("HOME");
        waitFor("that account's codes", () -> refresher.getCachedBarcodes("HOME").get(0).startsWith("0003"));
    }
}
