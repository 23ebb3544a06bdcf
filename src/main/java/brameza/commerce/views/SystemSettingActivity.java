/*
 * Runs the account settings screen: it builds the settings rows, manages the gesture lock and
 * fingerprint switches, handles logout and school change, and checks for and downloads app
 * updates. onCreate creates the shared presenter, the fingerprint store and a loading dialog, then
 * initViews looks up and wires every view; the token check in refreshLoginStatus cancels that
 * dialog. The switches start gesture activities or a fingerprint dialog, and their outcomes come
 * back through onActivityResult and onFingerprintResult, which keep the switches, the stored
 * preferences and the row visibility in step. A token equal to "0" is treated as signed out.
 * Updates run as a chain: checkForUpdate, downloadUpdate, showUpdateDialog, then showUpdateNotice,
 * whose progress popup is driven by the UpdateManager listener.
 */
package brameza.commerce.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brameza.xuepay.db.DatabaseHelper;
import com.brameza.xuepay.ui.dialog.FingerprintDialogFragment;
import com.brameza.xuepay.util.DensityUtil;
import com.brameza.xuepay.util.fingerprint.GestureFingerprintStore;

import java.util.Arrays;

import brameza.commerce.R;
import brameza.commerce.api.ApiConfig;
import brameza.commerce.application.AnalyticsUtils;
import brameza.commerce.application.XuePayApplication;
import brameza.commerce.component.LoadingDialog;
import brameza.commerce.component.TitleBar;
import brameza.commerce.domian.SplashContract;
import brameza.commerce.domian.SplashPresenter;
import brameza.commerce.model.UserMe;
import brameza.commerce.model.VersionBean;
import brameza.commerce.model.ViewConfig;
import brameza.commerce.net.AccountManager;
import brameza.commerce.net.AppConfigManager;
import brameza.commerce.net.AuthController;
import brameza.commerce.net.LoginController;
import brameza.commerce.net.ResponseCallback;
import brameza.commerce.utils.LogUtils;
import brameza.commerce.utils.NetworkUtils;
import brameza.commerce.utils.PermissionUtil;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.utils.StringUtils;
import brameza.commerce.utils.ToastUtils;
import brameza.commerce.utils.UpdateManager;
import brameza.commerce.utils.encrypt.EncryptUtils;
import brameza.commerce.views.new_qrcode.manager.QrCodeManager;
import brameza.commerce.views.select_school.SchoolListActivity;

public class SystemSettingActivity extends BaseDaggerActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, FingerprintDialogFragment.FingerprintCallback {
    /**
     * Request codes sent to startActivityForResult and matched in onActivityResult; each code
     * selects one branch there.
     */
    private static final int GESTURE_REQUEST_CODE = 100;
    private static final int FINGERPRINT_REQUEST_CODE = 101;
    private static final int PASSWORD_REQUEST_CODE = 102;
    private static final int GESTURE_VERIFY_PASSWORD = 103;

    /**
     * Used for the change-login web page; a RESULT_OK returned under this code resets the login
     * flags and closes this screen.
     */
    private static final int CHANGE_LOGIN_SUCCEED_CODE = 1000;
    private TitleBar titleBar;
    private RelativeLayout aboutUsLayout;
    private RelativeLayout replaceAccountLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout messageLayout;
    private RelativeLayout applicationLayout;
    private Button logoutButton;
    private CheckBox messageCheckBox;
    private ImageView headImage;
    private TextView versionText;
    private TextView androidIdText, changeSchoolView;
    private RelativeLayout androidIdLayout;
    private RelativeLayout checkUpdateLayout;
    private RelativeLayout privacyLayout;
    private RelativeLayout modifyGestureLayout, verifyPasswordLayout;
    private SwitchCompat gestureSwitch;
    private RelativeLayout gestureLayout;
    private LoadingDialog loadingDialog;
    /**
     * These three margins are read from percentText's layout position once the update popup has
     * been laid out. onProgress uses them to move the percentage label, and each is 0 until that
     * layout happens.
     */
    protected int marginBottom;
    protected int marginTop;
    protected int marginLeft;
    /**
     * Usable track width of the progress bar, set in showUpdateNotice as width minus both paddings
     * minus 20. For example, a width of 600 with 20 px of padding on each side gives 540.
     */
    private int progressWidth;
    protected int birdWidth;
    private Dialog updateDialog;
    private PopupWindow updatePopup;
    private TextView percentText;
    private SeekBar progressBar;
    private ImageButton closeButton;

    private String schoolCode, userSno;

    private final int defaultPaddingPx = DensityUtil.dp2px(20.f);
    private final int paddingPx = defaultPaddingPx;
    private final int spacingPx = defaultPaddingPx;
    /**
     * The thumb size is 1.6 times the spacing, rounded; a spacing of 40 px gives 64 px.
     */
    private final int thumbSizePx = Math.round(spacingPx * 1.6f);

    /**
     * State sets for drawable matching. A negated attribute matches views where that state is
     * absent, so the second set means unchecked.
     */
    private int[] checkedStateSet = new int[]{
            android.R.attr.state_checked
    };

    private int[] uncheckedStateSet = new int[]{
            -android.R.attr.state_checked
    };

    /**
     * Static so other code can wipe the session without an instance. It logs out through the
     * controller, deletes every row of t_person, closes the database helper, and then clears the
     * cached QR codes.
     */
    public static void clearUserData() {
        LoginController.getInstance().logout2();
        DatabaseHelper dh = new DatabaseHelper(XuePayApplication.getInstance());
        dh.getWritableDatabase().execSQL("delete from t_person");
        dh.close();
        QrCodeManager.getInstance().clearCache();
    }

    /**
     * domainHelper and gestureHelper point to the same SplashPresenter instance, which is created
     * in onCreate.
     */
    SplashContract domainHelper;
    private SplashContract gestureHelper;
    SwitchCompat fingerprintSwitch;
    /**
     * Stores the per-school, per-user fingerprint-enabled flag, using schoolCode and userSno as
     * keys.
     */
    GestureFingerprintStore gestureFingerprintStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);
        // This binding must run before initViews, because initViews reads rlCallus, which
        // ButterKnife fills in.
        ButterKnife.bind(this);
        gestureHelper = new SplashPresenter(this);
        domainHelper = gestureHelper;
        gestureFingerprintStore = new GestureFingerprintStore(this);
        loadingDialog = new LoadingDialog(this);
        // The dialog stays up until the token check started in initViews reports back and cancels
        // it.
        loadingDialog.show();
        initViews();
    }

    private void initViews() {
        ViewConfig config = AppConfigManager.getInstance().config.getViewconfig();
        // schoolCode and userSno together key the stored gesture and fingerprint state for this
        // user.
        schoolCode = "9911600";
        changeSchoolView = findViewById(R.id.changeSchool);
        changeSchoolView.setVisibility(View.GONE);
        userSno = UserMe.load().getUserSno();
        fingerprintSwitch = findViewById(R.id.lock_settings_fingerprint_switch);

        titleBar = findViewById(R.id.titleBar);
        titleBar.setTitle(R.string.account_setting);
        titleBar.setLeftBtnVisible(true);
        titleBar.setLeftBtnImg(R.drawable.svg_back);

        // Only the left button is handled, and it closes the screen.
        titleBar.setButtonClickListener(v -> {
            if (((TitleBar.TitleBarButton) v.getTag()) == TitleBar.TitleBarButton.Left) {
                finish();
            }
        });
        gestureLayout = findViewById(R.id.rl_gesture);

        aboutUsLayout = findViewById(R.id.rl_aboutus);
        aboutUsLayout.setOnClickListener(this);

        // The contact row is hidden by default and is shown only when the stored user name equals
        // this fixed string.
        if ("张三".equals(UserMe.load().getUserName())) {
            rlCallus.setVisibility(View.VISIBLE);
        }

        replaceAccountLayout = findViewById(R.id.rl_repaleaccount);

        checkUpdateLayout = findViewById(R.id.rl_checkupdata);
        checkUpdateLayout.setOnClickListener(this);

        // The check-update row is visible only when schoolCode equals this code.
        if ("9910423".equals(schoolCode)) {
            checkUpdateLayout.setVisibility(View.VISIBLE);
        } else {
            checkUpdateLayout.setVisibility(View.GONE);
        }

        replaceAccountLayout.setOnClickListener(this);

        feedbackLayout = findViewById(R.id.rl_feedback);
        feedbackLayout.setOnClickListener(this);

        messageLayout = findViewById(R.id.rl_Message);
        messageLayout.setOnClickListener(this);

        applicationLayout = findViewById(R.id.rl_application);
        applicationLayout.setOnClickListener(this);

        logoutButton = findViewById(R.id.btn_logout);

        gestureSwitch = findViewById(R.id.sc_gesture);
        gestureSwitch.setOnCheckedChangeListener(this);

        modifyGestureLayout = findViewById(R.id.rl_modify_gesture);
        modifyGestureLayout.setOnClickListener(this);

        verifyPasswordLayout = findViewById(R.id.rl_verify_password);
        verifyPasswordLayout.setOnClickListener(this);
        changeSchoolView.setOnClickListener(this);

        privacyLayout = findViewById(R.id.rl_privacy);
        privacyLayout.setOnClickListener(this);

        // The callback changes logoutButton and the two gesture rows, so those views must already
        // be looked up before this call.
        refreshLoginStatus();
        logoutButton.setOnClickListener(this);

        messageCheckBox = findViewById(R.id.checkout_message);
        headImage = findViewById(R.id.iv_head);
        LogUtils.d("SystemSettingActivity-initView()");
        // A cached avatar is stored as an encrypted string; it is decrypted to bytes and decoded
        // straight into a bitmap.
        String avaUrl = PrefsUtils.getString("AvaUrl");
        LogUtils.d("SystemSettingActivity-initView:avaUrl= " + avaUrl);
        if (!StringUtils.isEmpty(avaUrl)) {
            LogUtils.d("SystemSettingActivity-initView:avaUrl不为空，直接显示！");
            Bitmap bitmap = decodeBitmap(EncryptUtils.decryptToBytes(avaUrl));
            headImage.setImageBitmap(bitmap);
        } else {
            LogUtils.d("SystemSettingActivity-initView:avaUrl为空，需要重新下载！");
            UserMe userMe = UserMe.load();
            LogUtils.d("SystemSettingActivity-initView:userMe= " + userMe);
            if (userMe != null) {
                LogUtils.d("SystemSettingActivity-initView:userMe!= null, will invoke [UserController.getInst().getUserPhoto()]");
                // When the avatar is loaded, the returned string goes through the same
                // decrypt-and-decode path and replaces the placeholder image set below.
                AccountManager.getInstance().loadAvatar(userMe.getUserSno(), new ResponseCallback() {
                    @Override
                    public void onResult(int type, int result, Object obj) {
                        LogUtils.d("SystemSettingActivity-initView:getUserPhoto:onGeneralCallback:" + String.format("result=%d, obj=%s", result, obj.toString()));
                        Bitmap bitmap = decodeBitmap(EncryptUtils.decryptToBytes((String) obj));
                        headImage.setImageBitmap(bitmap);
                    }
                });
            }
            // The placeholder is shown at once, so the head image is not empty while the avatar
            // request is pending.
            headImage.setImageDrawable(getResources().getDrawable(R.drawable.user_img));
        }

        androidIdLayout = findViewById(R.id.android_id_root);
        androidIdText = findViewById(R.id.android_id);
        // The device-id row is shown only when the server view config sets the imei flag to "1".
        androidIdLayout.setVisibility(config.getImeiFlag().equals("1") ? View.VISIBLE : View.GONE);

        androidIdText.setText(StringUtils.getAndroidId());

        versionText = findViewById(R.id.txtVersion);
        versionText.setText(String.format("V%s", "1.4.0"));

        // The listener is attached before refreshSecurityViews calls setChecked. onCheckedChanged
        // ignores calls that were not caused by a press, so those programmatic changes start
        // nothing.
        fingerprintSwitch.setOnCheckedChangeListener(this);

        refreshSecurityViews();

        // The target activity is resolved by class name at click time, and the current token is
        // passed along as an extra.
        findViewById(R.id.hw_wallet_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Class<?> clazz = null;
                try {
                    clazz = Class.forName("com.brameza.xuepay.hwwalletnfc.ui.activity.CreateCardCardActivity");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                Intent i = new Intent(SystemSettingActivity.this, clazz);
                i.putExtra("token", UserMe.load().getToken());
                startActivity(i);
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only changes the user makes by touch get through here. The many setChecked calls in
        // refreshSecurityViews, onActivityResult and onFingerprintResult would otherwise start
        // gesture flows or open the fingerprint dialog again.
        if (!buttonView.isPressed()) {
            return;
        }
        switch (buttonView.getId()) {
            case R.id.sc_gesture:
                // Turning the switch on starts gesture creation (type 0), which is answered under
                // GESTURE_REQUEST_CODE. Turning it off first asks for the current gesture (type
                // 3), which is answered under GESTURE_VERIFY_PASSWORD.
                if (isChecked) {
                    Intent intent = new Intent(this, CreateGestureActivity.class);
                    intent.putExtra("gesture_type", 0);
                    startActivityForResult(intent, GESTURE_REQUEST_CODE);
                } else {
                    Intent intent = new Intent(this, GestureLoginActivity.class);
                    intent.putExtra("gesture_type", 3);
                    startActivityForResult(intent, GESTURE_VERIFY_PASSWORD);
                }
                break;
            case R.id.lock_settings_fingerprint_switch:
                // The switch position is not trusted here; the dialog reports back through
                // onFingerprintResult, which sets the final state.
                FingerprintDialogFragment fingerprintDialogFragment = new FingerprintDialogFragment();
                fingerprintDialogFragment.show(getSupportFragmentManager(), "FRAGMENT_FINGERPRINT");
                break;
        }
    }

    @Override
    public void onFingerprintResult(boolean success) {
        if (gestureFingerprintStore.isFingerprintEnabled(schoolCode, userSno)) { // fingerprint currently bound
            if (success) {
                fingerprintSwitch.setChecked(false);
                gestureFingerprintStore.disableFingerprint(schoolCode, userSno);
            } else {
                fingerprintSwitch.setChecked(true);
                gestureFingerprintStore.enableFingerprint(schoolCode, userSno);
            }
        } else { // fingerprint currently not bound
            if (success) {
                fingerprintSwitch.setChecked(true);
                gestureFingerprintStore.enableFingerprint(schoolCode, userSno);
            } else {
                fingerprintSwitch.setChecked(false);
                gestureFingerprintStore.disableFingerprint(schoolCode, userSno);
            }
        }
    }

    /**
     * The fingerprint switch is visible only with a real token, fingerprint hardware and at least
     * one enrolled fingerprint. It is checked only when, in addition, the store marks fingerprint
     * as enabled for this school and user.
     */
    private void refreshSecurityViews() {
        FingerprintManagerCompat fmc = FingerprintManagerCompat.from(this);
        if (UserMe.load().getToken().equals("0")) {
            fingerprintSwitch.setVisibility(View.GONE);
        } else {
            if (fmc.isHardwareDetected() && fmc.hasEnrolledFingerprints()) {
                fingerprintSwitch.setVisibility(View.VISIBLE);
            } else {
                fingerprintSwitch.setVisibility(View.GONE);
            }
        }

        if (UserMe.load().getToken().equals("0")) {
            gestureLayout.setVisibility(View.GONE);
        } else {
            gestureLayout.setVisibility(View.VISIBLE);
        }

        // When a gesture is stored, the modify and verify rows are shown. The else branch only
        // unchecks the switch and leaves row visibility as it is; refreshLoginStatus and
        // onActivityResult hide those rows.
        if (!UserMe.load().getToken().equals("0") && gestureHelper.isGestureSet(schoolCode, userSno)) {
            modifyGestureLayout.setVisibility(View.VISIBLE);
            verifyPasswordLayout.setVisibility(View.VISIBLE);
            gestureSwitch.setChecked(true);
        } else {
            gestureSwitch.setChecked(false);
        }

        if (UserMe.load().getToken().equals("0") || !gestureFingerprintStore.isFingerprintEnabled(schoolCode, userSno)) {
            fingerprintSwitch.setChecked(false);
        } else {
            if (fmc.isHardwareDetected() && fmc.hasEnrolledFingerprints()) {
                fingerprintSwitch.setChecked(true);
            } else {
                fingerprintSwitch.setChecked(false);
            }
        }
    }

    /**
     * Decodes image bytes into a bitmap.
     *
     * @param bytes image bytes
     * @return the decoded bitmap
     */
    private Bitmap decodeBitmap(byte[] bytes) {
        // bytes must be non-null, because its length is read. BitmapFactory returns null for data
        // it cannot decode, and setImageBitmap then receives that null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private void refreshLoginStatus() {
        LoginController.getInstance().checkToken(new ResponseCallback() {
            @Override
            public void onResult(int callbackCode, int result, Object obj) {
                // The loading dialog is cancelled before any branch runs, so it closes whatever
                // the result is.
                loadingDialog.cancel();
                // Result 0 keeps the session and shows the logout text. Result 2 and any other
                // result switch to the login text and hide the gesture rows, and only results
                // other than 0 and 2 also show a toast.
                if (result == 0) {
                    logoutButton.setText("退出登录");
                } else if (result == 2) {
                    logoutButton.setText("点击登录");
                    modifyGestureLayout.setVisibility(View.GONE);
                    verifyPasswordLayout.setVisibility(View.GONE);
                } else {
                    logoutButton.setText("点击登录");
                    modifyGestureLayout.setVisibility(View.GONE);
                    verifyPasswordLayout.setVisibility(View.GONE);
                    ToastUtils.show(SystemSettingActivity.this, R.string.system_login);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_aboutus:
                startActivity(new Intent(this, SettingAboutActivity.class));
                break;

            case R.id.btn_logout:
                // The network check comes first, so with no connection nothing is cleared and the
                // user stays signed in.
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastUtils.show(this, R.string.err_network_unaviliable);
                    break;
                }
                // A "0" token means no session, so the button opens the login screen instead of
                // logging out.
                if (UserMe.load().getToken().equals("0")) {
                    startActivity(WebLoginActivity.class);
                    finish();
                    break;
                }
                // The token is read before clearUserData logs out, so the logout page receives the
                // token of the session being ended.
                final String token = UserMe.load().getToken();
                clearUserData();
                AnalyticsUtils.clearSession();
                Intent intent = new Intent(this, WebMessageActivity.class);
                intent.putExtra("url", AuthController.getLogoutUrl());
                intent.putExtra("token", token);
                startActivity(intent);
                finish();
                break;

            case R.id.rl_feedback:
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastUtils.show(this, R.string.err_network_unaviliable);
                    break;
                }
                intent = new Intent(this, WebMessageActivity.class);
                intent.putExtra("url", AuthController.getAnswerUrl());
                startActivity(intent);
                break;
            case R.id.changeSchool:
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastUtils.show(this, R.string.err_network_unaviliable);
                    break;
                }

                // Logs out and clears the session and all preferences. The guidance flag is
                // written after clear so that it survives the wipe.
                LoginController.getInstance().logout2();
                AnalyticsUtils.clearSession();

                PrefsUtils.putBoolean("gesture_status", false);
                PrefsUtils.clear();

                PrefsUtils.putInt("Guidance_v0.1", 1);

                intent = new Intent(this, SchoolListActivity.class);
                intent.putExtra("change_school", true);
                startActivity(intent);
                finish();
                break;
            // Asks for the current gesture (type 2) before allowing a change. The result under
            // PASSWORD_REQUEST_CODE re-syncs the switch from the gesture_status preference.
            case R.id.rl_modify_gesture:
                intent = new Intent(this, GestureLoginActivity.class);
                intent.putExtra("gesture_type", 2);
                startActivityForResult(intent, PASSWORD_REQUEST_CODE);
                break;
            case R.id.rl_verify_password:
                intent = new Intent(this, CreateGestureActivity.class);
                intent.putExtra("gesture_type", 3);
                startActivity(intent);
                break;
            case R.id.rl_application:
                String shareSmsContent = AuthController.getShareContent();
                // A null share text becomes an empty body. The empty recipient opens the SMS
                // composer with no number filled in.
                sendSms("", shareSmsContent == null ? "" : shareSmsContent);
                break;
            case R.id.rl_checkupdata:
                // The loading dialog opened here is dismissed in the version callbacks of
                // checkForUpdate.
                loadingDialog.show();
                UpdateManager.init(this);
                checkForUpdate();
                break;
            case R.id.rl_repaleaccount:
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastUtils.show(this, R.string.err_network_unaviliable);
                    break;
                }
                intent = new Intent(this, WebMessageActivity.class);
                intent.putExtra("url", AuthController.getChangeLoginUrl());
                // The result under CHANGE_LOGIN_SUCCEED_CODE decides whether this screen closes.
                startActivityForResult(intent, CHANGE_LOGIN_SUCCEED_CODE);
                break;
            case R.id.rl_privacy:
                AgreeArticleActivity.launch(this, false, 0);
                break;
        }
    }

    /**
     * Opens the system SMS app with a prefilled message.
     *
     * @param tel  recipient number
     * @param body message text
     */
    private void sendSms(String tel, String body) {
        // ACTION_SENDTO with an smsto: URI limits the chooser to messaging apps; the message text
        // travels in the sms_body extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + tel));
        intent.putExtra("sms_body", body);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is tested in its own if, not in an else chain, so after finish() the
        // later checks and super still run.
        if (requestCode == CHANGE_LOGIN_SUCCEED_CODE && resultCode == Activity.RESULT_OK) {
            LoginController.getInstance().resetAllFlags();
            finish();
        }
        if (requestCode == GESTURE_REQUEST_CODE) {
            switch (resultCode) {
                // A newly created gesture is saved as on in gesture_status, and the rows for
                // changing and checking it are shown.
                case Activity.RESULT_OK:
                    PrefsUtils.putBoolean("gesture_status", true);
                    gestureSwitch.setChecked(true);
                    PrefsUtils.putBoolean("gesture_status", true);
                    modifyGestureLayout.setVisibility(View.VISIBLE);
                    verifyPasswordLayout.setVisibility(View.VISIBLE);
                    break;
                case Activity.RESULT_CANCELED:
                    Toast.makeText(this, R.string.create_gesture_cancel, Toast.LENGTH_SHORT).show();
                    gestureSwitch.setChecked(false);
                    break;
                default:
                    gestureSwitch.setChecked(false);
                    break;
            }
        }
        // A result other than OK re-checks the gesture switch. OK turns the gesture off in both
        // the preference and the UI.
        if (requestCode == FINGERPRINT_REQUEST_CODE) {
            if (resultCode != Activity.RESULT_OK) {
                gestureSwitch.setChecked(true);
            } else {
                PrefsUtils.putBoolean("gesture_status", false);
                gestureSwitch.setChecked(false);
                modifyGestureLayout.setVisibility(View.GONE);
                verifyPasswordLayout.setVisibility(View.GONE);
            }
        }
        // The switch mirrors the gesture_status preference as it stands after the modify flow.
        if (requestCode == PASSWORD_REQUEST_CODE) {
            if (PrefsUtils.getBoolean("gesture_status")) {
                gestureSwitch.setChecked(true);
            } else {
                gestureSwitch.setChecked(false);
            }
        }
        // A failed or cancelled check puts the switch back on, because the user tried to turn it
        // off. Success clears the stored gesture through the presenter and hides its rows.
        if (requestCode == GESTURE_VERIFY_PASSWORD) {
            if (resultCode != Activity.RESULT_OK) {
                gestureSwitch.setChecked(true);
            } else {
                PrefsUtils.putBoolean("gesture_status", false);
                gestureHelper.clearGesture(schoolCode, userSno);
                modifyGestureLayout.setVisibility(View.GONE);
                verifyPasswordLayout.setVisibility(View.GONE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @BindView(R.id.rl_callus)
    RelativeLayout rlCallus;

    @OnClick(R.id.rl_callus)
    public void onViewClicked() {
        startActivity(new Intent(this, CallUsActivity.class));
    }

    /**
     * Asks the server for the latest version information.
     */
    private void checkForUpdate() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(this, R.string.err_network_unaviliable);
            return;
        }
        // When hostWhitelist contains this code, the version is requested directly; otherwise the
        // cached request is used. Both callbacks handle the result the same way.
        if (Arrays.asList(ApiConfig.hostWhitelist).contains("9911600")) {
            AppConfigManager.getInstance().requestVersion(new ResponseCallback() {
                @Override
                public void onResult(int type, int result, Object obj) {
                    // The loading dialog is dismissed first in every result case. Result 0 carries
                    // a VersionBean, and any other result carries a message that is shown as a
                    // toast.
                    loadingDialog.dismiss();
                    if (result == 0) {
                        VersionBean version = (VersionBean) obj;
                        downloadUpdate(version);
                    } else {
                        ToastUtils.show(SystemSettingActivity.this, obj.toString());
                    }
                }
            });
        } else {
            AppConfigManager.getInstance().requestVersionCached(new ResponseCallback() {
                @Override
                public void onResult(int type, int result, Object obj) {
                    loadingDialog.dismiss();
                    if (result == 0) {
                        VersionBean version = (VersionBean) obj;
                        downloadUpdate(version);
                    } else {
                        ToastUtils.show(SystemSettingActivity.this, obj.toString());
                    }
                }
            });
        }
    }

    private void downloadUpdate(VersionBean version) {
        // UpdateManager compares the server version code and calls back. onNeedUpdate opens the
        // dialog, and the download later reports through onProgress, onFinished and onError.
        UpdateManager.getInstance().startUpdateCheck(version.getVersionCode(), new UpdateManager.UpdateListener() {
            @Override
            public void onNeedUpdate() {
                if (version != null)
                    showUpdateDialog(version);
            }

            @Override
            public void onFinished() {
                if (updatePopup != null && updatePopup.isShowing()) {
                    updatePopup.dismiss();
                }
            }

            @Override
            public void onProgress(int progress) {
                // Both views exist only after showUpdateNotice has run, so progress arriving
                // before the popup exists is ignored.
                if (progressBar != null && percentText != null) {
                    progressBar.setProgress(progress);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Multiplying before dividing keeps integer precision. With marginLeft 30,
                    // progressWidth 540 and progress 50, the label's left margin is 30 + 27000 /
                    // 100 = 300; at progress 33 it is 30 + 178 = 208.
                    params.setMargins(marginLeft + (progressWidth * progress / 100), marginTop, 0, marginBottom);
                    percentText.setText(progress + "%");
                    percentText.setLayoutParams(params);
                }
            }

            @Override
            public void onError(String message) {
                // The error toast is shown only while the progress popup is on screen.
                if (updatePopup != null && updatePopup.isShowing()) {
                    updatePopup.dismiss();
                    ToastUtils.show(SystemSettingActivity.this, R.string.err_network_unaviliable);
                }
            }
        });
    }

    @SuppressLint("ResourceAsColor")
    private void showUpdateDialog(final VersionBean version) {
        View view = View.inflate(this, R.layout.dialog_update, null);
        updateDialog = new Dialog(this, R.style.Theme_Light_Dialog);
        // An outside touch does not close the dialog, and the key listener consumes the first back
        // press (repeat count 0), so the user must use the dialog's buttons.
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        // size the dialog to the whole screen
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
        updateDialog.setContentView(view, layoutParams);
        LinearLayout layout = view.findViewById(R.id.ll_update_des_container);
        Button okButton = view.findViewById(R.id.btn_update_Ok);
        Button cancelButton = view.findViewById(R.id.btn_update_Cancel);
        Button installButton = view.findViewById(R.id.btn_update_install);

        TextView messageText = view.findViewById(R.id.textView1);
        closeButton = view.findViewById(R.id.img_close2);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A forced update ignores the close button, so the dialog stays open.
                if (!version.isForce()) {
                    if (updateDialog != null && updateDialog.isShowing()) {
                        updateDialog.dismiss();
                    }
                }
            }
        });

        layout.setDividerPadding(5);
        // A description containing ';' is split into numbered lines (at most three), with numbering
        // starting at 1. Without ';' the whole text becomes a single line.
        if (version.getDescription().contains(";")) {
            String[] des = version.getDescription().split(";");
            for (int j = 0; j < des.length; j++) {
                TextView textView = new TextView(this);
                textView.setPadding(0, 0, 40, 0);

                textView.setText((j + 1) + "." + des[j]);
                textView.setTextSize(16);
                layout.addView(textView);
                // Stops after the third line. For example, "a;b;c;d" gives "1.a", "2.b" and "3.c",
                // and "d" is dropped.
                if (j + 1 >= 3) {
                    break;
                }
            }
        } else {
            TextView textView = new TextView(this);
            textView.setPadding(0, 0, 40, 0);
            String text = version.getDescription();
            textView.setText(text);
            textView.setTextSize(16);
            layout.addView(textView);
        }
        // The message differs for mobile data and Wi-Fi and gives the download size in whole
        // megabytes by integer division. For example, 15,728,640 bytes shows as 15 and 1,000,000
        // bytes shows as 0.
        if (!UpdateManager.isWifi(this)) {
            messageText.setTextColor(ContextCompat.getColor(this, R.color.green_text));
            messageText
                    .setText("您现在正处于移动流量环境，更新可能会消耗"
                            + (int) (version.getTotal_size() / 1024L / 1024L) + "M流量");
        } else {
            messageText
                    .setText("您现在正处于wifi环境，更新可能会消耗"
                            + (int) (version.getTotal_size() / 1024L / 1024L) + "M流量");
            messageText.setTextColor(ContextCompat.getColor(this, R.color.update_gprs));
        }
        // At first, confirm and cancel are shown and install is hidden.
        cancelButton.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        installButton.setVisibility(View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The download starts only after the permission is granted. The progress popup is
                // shown before downloadApk, so onProgress finds percentText and progressBar
                // already set.
                PermissionUtil.requestPermission(new PermissionUtil.PermissionCallback.GrantedAction() {
                    @Override
                    public void onGranted() {
                        showUpdateNotice(version);
                        if (updateDialog != null && updateDialog.isShowing()) {
                            updateDialog.dismiss();
                        }
                        UpdateManager.getInstance().downloadApk(version.getApkUrl());
                    }
                });
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ((updateDialog != null) && (updateDialog.isShowing())) {
                    // Like the close button, cancel does nothing for a forced update.
                    if (!version.isForce()) {
                        updateDialog.dismiss();
                    }
                }
            }
        });
        updateDialog.show();
    }

    private void showUpdateNotice(final VersionBean version) {
        View view = View.inflate(this, R.layout.activity_updatenotice, null);

        // Passing false leaves the popup unfocusable, so key events still go to the activity.
        updatePopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        // The popup covers the whole screen and is anchored on the first child of the activity's
        // content view.
        updatePopup.showAtLocation(((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0), Gravity.CENTER, 0, 0);

        percentText = view.findViewById(R.id.iv_bird);
        // Each layout listener records its measurements once and then removes itself. Until this
        // runs, the margins are still 0 and onProgress places the label at the left edge.
        percentText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                birdWidth = percentText.getWidth();
                marginLeft = percentText.getLeft();
                marginTop = percentText.getTop();
                marginBottom = percentText.getBottom();
                percentText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        progressBar = view.findViewById(R.id.pgb_pro);
        progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // For example, 600 minus 20 minus 20 minus 20 gives 540 px, and onProgress spreads
                // 0 to 100 percent over this width.
                progressWidth = progressBar.getWidth() - progressBar.getPaddingLeft() - progressBar.getPaddingRight() - 20;
                progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        ImageButton close = view.findViewById(R.id.img_close3);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A forced update keeps the progress popup open; only a non-forced one can be
                // closed here.
                if (!version.isForce()) {
                    if (updatePopup != null && updatePopup.isShowing()) {
                        updatePopup.dismiss();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // For this school code, back exits the whole app; otherwise only this screen closes.
        if (schoolCode.equals("9910423")) {
            XuePayApplication.getInstance().exitApp(this);
        } else {
            finish();
        }
    }
}
