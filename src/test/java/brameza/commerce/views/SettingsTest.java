/*
 * Robolectric tests that drive the settings, lock settings, privacy and version update screens and
 * check the screens they start, the dialogs and toasts they show, and the gesture and fingerprint
 * state kept per school id and student number. Helpers sign in, build SystemSettingActivity and
 * wait for its logout button label, take each started intent off the application's queue in order,
 * draw patterns on the gesture screen started for result and feed its result code back, and fake a
 * fingerprint reader. SplashPresenter holds gestures and GestureFingerprintStore the fingerprint
 * flag. fingerprintReader is always called before the screen under test is built.
 */
package brameza.commerce.views;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.brameza.xuepay.hwwalletnfc.ui.activity.CreateCardCardActivity;
import com.brameza.xuepay.ui.activity.LockSettingsActivity;
import com.brameza.xuepay.util.fingerprint.GestureFingerprintStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import brameza.commerce.AppTest;
import brameza.commerce.R;
import brameza.commerce.api.ApiConfig;
import brameza.commerce.domian.SplashPresenter;
import brameza.commerce.model.UserMe;
import brameza.commerce.net.AccountManager;
import brameza.commerce.net.AppConfigManager;
import brameza.commerce.net.AuthController;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.utils.SchoolManager;
import brameza.commerce.utils.UpdateManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, lock settings, privacy and update screens against the backend stand-in. */
public class SettingsTest extends AppTest {
    /**
     * The pair that every gesture and fingerprint lookup in these tests is keyed by; SNO is also
     * the account that signedIn signs in with.
     */
    private static final String SCHOOL = "9911600", SNO = "20230001";
    /**
     * Started activities are queued on this application's shadow, so next() and open() read them
     * in the order the screens started them.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Tests that assert the logout page URL need the auth links loaded, so this waits until they
     * are before returning.
     */
    private void signedIn() throws Exception {
        signIn(SNO, "123456");
        waitFor("the auth links", () -> AuthController.getLogoutUrl().endsWith("/Phone/Logout"));
    }

    /**
     * button is the label the logout button is expected to settle on: the tests pass "退出登录" after
     * signing in and "点击登录" when no one is signed in.
     */
    private SystemSettingActivity settings(String button) throws Exception {
        SystemSettingActivity s = Robolectric.setupActivity(SystemSettingActivity.class);
        // The label is polled rather than read once, because the tests expect it to be right only
        // after the token check.
        waitFor("the token check", () -> button.equals(((Button) s.findViewById(R.id.btn_logout)).getText().toString()));
        return s;
    }

    /**
     * Each call consumes one queued start, so the checks must follow the order in which the screen
     * started its activities. The intent is returned so that callers can read its extras.
     */
    private Intent next(Class<?> screen) {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /** A click whose handler runs from the main looper (dialog buttons; ButterKnife re-enables clicks there). */
    private static void click(View v) {
        v.performClick();
        // Idling the main looper runs the handler that the click posted, which a bare performClick
        // would leave pending.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds the screen from the intent the app last started, so it runs with the extras set by
     * the caller; this also consumes that start through next.
     */
    private <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, next(screen)).setup().get();
    }

    /**
     * Unlike click, this keeps the view pressed during the click and does not idle the looper;
     * flip idles afterwards itself.
     */
    private static void press(View v) {
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
    }

    /** Draws the patterns on the gesture screen (of that gesture_type) the activity started, and hands back its result. */
    private static void draw(Activity from, int type, String... patterns) {
        // The screen was started for result, so the intent comes from the activity's for-result
        // queue. gesture_type 0 builds CreateGestureActivity and any other type builds
        // GestureLoginActivity.
        Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type, i.getIntExtra("gesture_type", -1));
        Class<? extends CreateGestureActivity> c = type == 0 ? CreateGestureActivity.class : GestureLoginActivity.class;
        CreateGestureActivity g = Robolectric.buildActivity(c, i).setup().get();
        // The screen must stay open until the last pattern and close right after it, so the list
        // must be exactly as long as the screen needs. For example, creating with "0124", "0125",
        // "0124", "0124" finishes only on the fourth pattern.
        for (String p : patterns) {
            assertFalse(g.isFinishing());
            g.onPattern(p);
        }
        assertTrue(g.isFinishing());
        // Only the result code is handed back, with no data intent, and the caller reacts to that
        // code alone.
        shadowOf(from).receiveResult(i, shadowOf(g).getResultCode(), null);
    }

    /**
     * Declares the fingerprint feature, detected hardware and one enrolled fingerprint, so that
     * the settings screens treat the device as able to use fingerprints.
     */
    private ShadowFingerprintManager fingerprintReader() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        return fm;
    }

    /** Flips the switch, then a finger that passes, or the dialog's cancel. */
    private static void flip(SwitchCompat sw, ShadowFingerprintManager fm, boolean pass) {
        // The first idle lets the confirmation dialog show before it is answered. The last idle
        // lets the switch and the store take the outcome.
        press(sw);
        ShadowLooper.idleMainLooper();
        if (pass) {
            fm.authenticationSucceeds();
        } else {
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void openShowsTheUserAndLogoutClearsItsData() throws Exception {
        signedIn();
        // The IMEI flag of the school config decides whether android_id_root is visible, so the
        // config has to arrive before the screen is built.
        AppConfigManager.getInstance().refresh();
        waitFor("the school config", () -> "1".equals(AppConfigManager.getInstance().config.getViewconfig().getImeiFlag()));
        // The token is read before logout, because logout clears the user data that the
        // WebMessageActivity intent must still carry.
        String token = UserMe.load().getToken();
        SystemSettingActivity s = settings("退出登录");
        ImageView head = s.findViewById(R.id.iv_head);
        // The head image loads later, so the test waits until one of its pixels has the expected
        // colour.
        waitFor("the photo", () -> ((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(9, 9) == 0xFF3366CC);
        assertEquals(View.VISIBLE, s.findViewById(R.id.android_id_root).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.rl_checkupdata).getVisibility());
        assertTrue(texts(s).contains("V1.4.0"));
        // A gesture and a fingerprint are stored before logout so that the test can prove logout
        // removes both for this user.
        SplashPresenter lock = new SplashPresenter(app);
        lock.saveGesture(SCHOOL, SNO, "0124");
        new GestureFingerprintStore(app).enableFingerprint(SCHOOL, SNO);
        s.findViewById(R.id.btn_logout).performClick();
        Intent i = next(WebMessageActivity.class);
        assertEquals(ApiConfig.getBaseUrl() + "/Phone/Logout", i.getStringExtra("url"));
        assertEquals(token, i.getStringExtra("token"));
        // Logout resets the comet ticket to "0".
        assertEquals("0", AccountManager.getInstance().getCometTicket());
        assertFalse(lock.isGestureSet(SCHOOL, SNO) || new GestureFingerprintStore(app).isFingerprintEnabled(SCHOOL, SNO));
        assertTrue(s.isFinishing());
    }

    @Test
    public void signedOutOffersTheLoginOnly() throws Exception {
        // No one is signed in here, so the button settles on the login label and a login toast is
        // shown.
        SystemSettingActivity s = settings("点击登录");
        assertEquals(s.getString(R.string.system_login), ShadowToast.getTextOfLatestToast());
        // The gesture row is hidden while signed out.
        assertEquals(View.GONE, s.findViewById(R.id.rl_gesture).getVisibility());
        s.findViewById(R.id.btn_logout).performClick();
        // When signed out, the same button opens WebLoginActivity instead of the logout page.
        next(WebLoginActivity.class);
        assertTrue(s.isFinishing());
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        signedIn();
        String base = ApiConfig.getBaseUrl();
        SystemSettingActivity s = settings("退出登录");
        // Every row starts exactly one activity, and each start is taken off the queue before the
        // next click so that next() matches the right row.
        s.findViewById(R.id.rl_feedback).performClick();
        assertEquals(base + "/Phone/Answer", next(WebMessageActivity.class).getStringExtra("url"));
        s.findViewById(R.id.rl_privacy).performClick();
        assertFalse(next(AgreeArticleActivity.class).getBooleanExtra("isFirst", true));
        s.findViewById(R.id.rl_application).performClick();
        // The share row starts an SMS intent without a component, so it is read directly instead
        // of through next().
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        assertEquals("XuePay campus payment : " + base + "/download/xuepay-2.apk", sms.getStringExtra("sms_body"));
        s.findViewById(R.id.rl_aboutus).performClick();
        String about = texts(open(SettingAboutActivity.class));
        assertTrue(about, about.contains("V1.4.0\n") && about.contains("Demo University card centre"));
        // The call-us row handles its click from the main looper, so it needs click() to run the
        // looper before CallUsActivity can be opened.
        click(s.findViewById(R.id.rl_callus));
        assertTrue(texts(open(CallUsActivity.class)).contains("010-12345678"));
        s.findViewById(R.id.hw_wallet_btn).performClick();
        assertEquals(UserMe.load().getToken(), next(CreateCardCardActivity.class).getStringExtra("token"));
        s.findViewById(R.id.rl_repaleaccount).performClick();
        assertEquals(base + "/Phone/ChangeLogin", next(WebMessageActivity.class).getStringExtra("url"));
        assertFalse(s.isFinishing()); // it waits for the page's result
        // A back press is what closes the screen while it is waiting for that page.
        s.onBackPressed();
        assertTrue(s.isFinishing());
    }

    @Test
    public void gestureLockOnModifyAndOff() throws Exception {
        signedIn();
        SplashPresenter store = new SplashPresenter(app);
        SystemSettingActivity s = settings("退出登录");
        SwitchCompat sw = s.findViewById(R.id.sc_gesture);
        View modify = s.findViewById(R.id.rl_modify_gesture);
        press(sw);
        // Trace of creation: "0124" is entered, the different "0125" discards it, and then "0124"
        // twice confirms the pattern.
        draw(s, 0, "0124", "0125", "0124", "0124"); // a second pattern that differs starts again
        assertTrue(store.checkGesture(SCHOOL, SNO, "0124") && sw.isChecked());
        assertEquals(View.VISIBLE, modify.getVisibility());
        modify.performClick();
        // Type 2 changes the gesture: the old pattern "0124" is entered first, then the new
        // pattern "3678" twice.
        draw(s, 2, "0124", "3678", "3678");
        assertTrue(store.checkGesture(SCHOOL, SNO, "3678") && sw.isChecked());
        press(sw);
        // Type 3 turns the lock off only after the kept pattern is entered. "0124" is refused,
        // "3678" is accepted, and then the store, the switch and the modify row all clear.
        draw(s, 3, "0124", "3678"); // the wrong one is refused
        assertFalse(store.isGestureSet(SCHOOL, SNO) || sw.isChecked());
        assertEquals(View.GONE, modify.getVisibility());
    }

    @Test
    public void verifyPasswordRowAsksForTheKeptGestureAndLeavesIt() throws Exception {
        signedIn();
        SplashPresenter store = new SplashPresenter(app);
        // The row is visible only because a gesture is saved before the screen is built.
        store.saveGesture(SCHOOL, SNO, "0124");
        View row = settings("退出登录").findViewById(R.id.rl_verify_password);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        CreateGestureActivity g = open(CreateGestureActivity.class);
        // Two wrong patterns leave the screen open. The right one closes it, and the kept gesture
        // stays unchanged.
        g.onPattern("3678");
        g.onPattern("3678");
        assertFalse(g.isFinishing());
        g.onPattern("0124");
        assertTrue(g.isFinishing() && store.checkGesture(SCHOOL, SNO, "0124"));
    }

    @Test
    public void fingerprintSwitchKeepsInStepWithTheStore() throws Exception {
        signedIn();
        ShadowFingerprintManager fm = fingerprintReader();
        GestureFingerprintStore store = new GestureFingerprintStore(app);
        SystemSettingActivity s = settings("退出登录");
        SwitchCompat sw = s.findViewById(R.id.lock_settings_fingerprint_switch);
        assertEquals(View.VISIBLE, sw.getVisibility());
        // Trace: a cancel from off stays off, a pass turns it on, a cancel from on stays on, and a
        // pass turns it off. A cancel never changes the switch or the store, and the two always
        // agree.
        flip(sw, fm, false);
        assertFalse(sw.isChecked() || store.isFingerprintEnabled(SCHOOL, SNO));
        flip(sw, fm, true);
        assertTrue(sw.isChecked() && store.isFingerprintEnabled(SCHOOL, SNO));
        flip(sw, fm, false);
        assertTrue(sw.isChecked() && store.isFingerprintEnabled(SCHOOL, SNO));
        flip(sw, fm, true);
        assertFalse(sw.isChecked() || store.isFingerprintEnabled(SCHOOL, SNO));
    }

    @Test
    public void lockSettingsSwitchesFollowTheStores() throws Exception {
        signedIn();
        ShadowFingerprintManager fm = fingerprintReader();
        LockSettingsActivity l = Robolectric.setupActivity(LockSettingsActivity.class);
        SwitchCompat gesture = l.findViewById(R.id.sc_lock_settings_gesture);
        SwitchCompat finger = l.findViewById(R.id.sc_lock_settings_fingerprint);
        View modify = l.findViewById(R.id.lock_settings_gesture_settings);
        // The modify row stays hidden until a gesture is set.
        assertEquals(View.GONE, modify.getVisibility());
        press(gesture);
        // Returns RESULT_CANCELED for the gesture screen, so the switch stays off and the cancel
        // toast is shown.
        shadowOf(l).receiveResult(shadowOf(l).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(l.getString(R.string.create_gesture_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(gesture.isChecked());
        press(gesture);
        draw(l, 0, "0124", "0124");
        assertTrue(gesture.isChecked());
        assertEquals(View.VISIBLE, modify.getVisibility());
        click(modify);
        // The change flow enters the old "0124" and then the new "1234" twice.
        draw(l, 2, "0124", "1234", "1234");
        press(gesture);
        // A single correct entry of the kept "1234" is enough to switch the gesture lock off.
        draw(l, 3, "1234");
        assertFalse(gesture.isChecked() || new SplashPresenter(app).isGestureSet(SCHOOL, SNO));
        flip(finger, fm, false);
        assertFalse(finger.isChecked() || new GestureFingerprintStore(app).isFingerprintEnabled(SCHOOL, SNO));
        // A pass followed by a cancel leaves the fingerprint switch on, which shows that a cancel
        // does not undo it.
        flip(finger, fm, true);
        flip(finger, fm, false);
        assertTrue(finger.isChecked() && new GestureFingerprintStore(app).isFingerprintEnabled(SCHOOL, SNO));
        click(l.findViewById(R.id.iv_header_close));
        assertTrue(l.isFinishing());
    }

    /**
     * Builds the page directly with isFirst, the flag that selects first-use behaviour.
     */
    private AgreeArticleActivity privacy(boolean first) {
        return Robolectric.buildActivity(AgreeArticleActivity.class,
                new Intent(app, AgreeArticleActivity.class).putExtra("isFirst", first)).setup().get();
    }

    @Test
    public void privacyBackAsksOnFirstUseAndLaterVisitsOnlyShow() throws Exception {
        // The school id and its code "demo" together decide which privacy URL is loaded: the
        // privacy base URL followed by the code.
        PrefsUtils.putString("School_id", SCHOOL);
        SchoolManager.getInstance().setSchoolCode(SCHOOL, "demo");
        AgreeArticleActivity a = privacy(true);
        assertEquals(ApiConfig.getPrivacyBaseUrl() + "demo", shadowOf((WebView) a.findViewById(R.id.webView_privacy)).getLastLoadedUrl());
        a.onBackPressed();
        // On first use a back press asks first; the positive button keeps the page open.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        // The negative button ends the page with RESULT_OK.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        // a later visit, for a school without a code: the bundled text, no agree bar
        PrefsUtils.putString("School_id", "9910205");
        // Storage permission is granted before the later visit is built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AgreeArticleActivity v = privacy(false);
        assertEquals(View.GONE, v.findViewById(R.id.ll_bottom).getVisibility());
        assertTrue(texts(v).contains("Privacy Policy"));
        v.onBackPressed();
        assertTrue(v.isFinishing());
    }

    @Test
    public void versionUpdateOffersTheNewerVersionAndInstallsIt() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The current network info is saved first, so that it can be restored after the offline
        // run below.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.setupActivity(VersionUpdateActivity.class);
        assertEquals(app.getString(R.string.err_network_unaviliable), ShadowToast.getTextOfLatestToast());
        // Without a network, only the toast appears and no update dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(cm).setActiveNetworkInfo(network);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupActivity(VersionUpdateActivity.class);
        // The update dialog appears only after the version check completes, so the test waits for
        // it.
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        String shown = texts(d.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Faster payment code") && shown.contains("Fixes"));
        d.findViewById(R.id.btn_update_Ok).performClick();
        assertFalse(d.isShowing());
        // After OK closes the dialog, the installer starts later, so the test peeks without
        // consuming and then takes the intent.
        waitFor("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void updateCheckOffersOnlyNewerVersions() {
        // A one-element array lets the anonymous listener count calls on a captured local that is
        // effectively final.
        int[] offers = {0};
        UpdateManager.UpdateListener l = new UpdateManager.UpdateListener() {
            public void onNeedUpdate() {
                offers[0]++;
            }

            public void onProgress(int percent) {
            }

            public void onError(String msg) {
            }

            public void onFinished() {
            }
        };
        UpdateManager.getInstance().startUpdateCheck(1, l); // the app's own version
        assertEquals(0, offers[0]);
        // With 1 no update is offered, and with 2 exactly one is offered. The counter is shared
        // between both calls, so it must read 1 after the second call.
        UpdateManager.getInstance().startUpdateCheck(2, l);
        assertEquals(1, offers[0]);
    }

    @Test
    public void gestureStoreKeepsAHashPerSchoolAndUser() {
        SplashPresenter p = new SplashPresenter(app);
        GestureFingerprintStore f = new GestureFingerprintStore(app);
        p.saveGesture(SCHOOL, SNO, "0124");
        f.enableFingerprint(SCHOOL, SNO);
        assertTrue(p.checkGesture(SCHOOL, SNO, "0124"));
        // Every part of the key matters: a different pattern, user or school fails, and the
        // fingerprint flag of another user stays off.
        assertFalse(p.checkGesture(SCHOOL, SNO, "0125") || p.checkGesture(SCHOOL, "T0002", "0124")
                || p.checkGesture("9910205", SNO, "0124") || f.isFingerprintEnabled(SCHOOL, "T0002"));
        // The dump of the xp_gesture preferences must not contain the raw pattern text.
        assertFalse(app.getSharedPreferences("xp_gesture", 0).getAll().toString().contains("0124"));
    }
}
