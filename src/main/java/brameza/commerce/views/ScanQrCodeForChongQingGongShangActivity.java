/*
 * Shows a payment QR code and barcode for the signed-in user's chosen pay account, refreshes them
 * on a timer, and waits on a WebSocket for the scan result. onCreate reads the pay type from the
 * intent, fills the user card and opens the socket. It then either reuses cached codes or loads
 * the account list. loadBarcodeList and requestBarcode fetch data through AccountRefresher and
 * report back by posting numbered messages to one handler, which shows codes, schedules the next
 * refresh and closes the screen on errors. barcodeList, barcodeIndex, payList and selectedIndex
 * are the state these paths share and reset. Each shown code is also sent over the socket, and an
 * incoming message opens a result screen and finishes this one.
 */
package brameza.commerce.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.Group;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonObject;

import de.tavendo.autobahn.WebSocketConnection;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.TlsVersion;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.ConnectionSpec;
import okhttp3.Cookie;
import okhttp3.CookieJar;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brameza.commerce.R;
import brameza.commerce.net.AccountManager;
import brameza.commerce.net.AccountRefresher;
import brameza.commerce.net.AppConfigManager;
import brameza.commerce.net.ResponseCallback;
import brameza.commerce.api.ApiConfig;
import brameza.commerce.application.AnalyticsUtils;
import brameza.commerce.application.XuePayApplication;
import brameza.commerce.component.LoadingDialog;
import brameza.commerce.component.ListPickerDialog;
import brameza.commerce.component.PickerItem;
import brameza.commerce.model.AuthModel;
import brameza.commerce.model.PayListModel;
import brameza.commerce.model.SchoolProfileModel;
import brameza.commerce.model.UserMe;
import brameza.commerce.model.ViewConfig;
import brameza.commerce.network.SslSocketFactory;
import brameza.commerce.utils.BarcodeUtils;
import brameza.commerce.utils.NetworkUtils;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.utils.RefreshableView;
import brameza.commerce.utils.StatusBarUtils;
import brameza.commerce.utils.StringUtils;
import brameza.commerce.utils.ThemeUtils;
import brameza.commerce.utils.ToastUtils;
import brameza.commerce.utils.encrypt.EncryptUtils;
import brameza.commerce.views.widget.pulltorefresh.PullRefreshListener;
import brameza.commerce.views.widget.pulltorefresh.SwipeToLoadLayout;

/**
 * Acts as the click listener for the code views and as the listener for both pull-to-refresh
 * widgets. Each refresh callback ends in requestBarcode for the current account.
 */
public class ScanQrCodeForChongQingGongShangActivity extends BaseActivity implements View.OnClickListener, RefreshableView.RefreshListener, PullRefreshListener {

    /**
     * Endpoint taken from ApiConfig in onCreate. The single socket opened there lives until
     * onDestroy or until the first text message arrives.
     */
    private String wsUrl;
    private String schoolCode;
    private WebSocket webSocket;
    private RelativeLayout topLayout;
    private ImageView barcodeImage;
    private ImageView qrCodeImage;
    private TextView barcodeText;
    private TextView backText;
    private TextView bankCardText;
    private TextView changeCardText;
    private LoadingDialog loadingDialog;
    /**
     * The current batch of codes. It is replaced whole by requestBarcode and loadBarcodeList, and
     * consumed one entry per handler tick through barcodeIndex.
     */
    private List<String> barcodeList = new ArrayList<>();
    /**
     * Fallback delay in milliseconds between code rotations, used until an EXPIRES value from
     * preferences replaces refreshInterval.
     */
    private final int REFRESH_INTERVAL_DEFAULT = 60000;
    /**
     * Delay in milliseconds before the next message 0. requestBarcode sets it to EXPIRES seconds
     * times 1000, so "30" gives 30000.
     */
    private int refreshInterval = REFRESH_INTERVAL_DEFAULT;
    private TextView payTitleText;
    private TextView refreshText;
    /**
     * Index in barcodeList of the next code to show. Message 0 increments it after each show, and
     * the fetch paths reset it to 0 when a new batch arrives.
     */
    private int barcodeIndex = 0;
    /**
     * Written by the network callbacks just before they post message 3 or a 500xx code, and read
     * by the handler for the toast.
     */
    public String errorMessage;
    /**
     * Static, so every instance of this activity shares one value and the latest onCreate sets it.
     * "HOME" selects the cached-code paths and "COUPON" changes the label shown under the code.
     */
    public static String payType;
    public String content;
    /**
     * A cache holding exactly this many codes makes onCreate start at index 1 instead of 0.
     */
    private final int MAX_BARCODE_COUNT = 10;
    private int showCount = 0;
    /**
     * Index into payList of the account whose codes are shown. The picker dialog changes it, and
     * loadBarcodeList resets it to 0.
     */
    private int selectedIndex = 0;
    private FrameLayout accountFrame;
    private ScrollView payScrollView;
    private RefreshableView refreshableView;
    private SwipeToLoadLayout swipeLayout;
    private List<WebSocketConnection> connections = new ArrayList<>();
    private ImageView qrBackImage;
    private LinearLayout titleLayout;
    private ImageView xybImage;
    /**
     * Code most recently drawn by showBarcode, passed to the full-screen barcode and QR views on
     * tap.
     */
    public String currentBarcode;

    private Group teacherGroup;
    private TextView teacherJobNoText;
    private TextView teacherNameText;
    private TextView teacherDepartmentText;

    private Group studentGroup;
    private TextView studentJobNoText;
    private TextView studentNameText;
    private TextView studentDepartmentText;
    private TextView studentClassText;
    private ImageView avatarImage;
    private ImageView backgroundImage;
    private TextView accountText;
    private ImageView payTypeImage;

    private LinearLayout securityNoticeLayout;
    private Button securityButton;

    /**
     * Compares two fixed literals, so it gives the same answer on every call. The colour branches
     * in initViews that consult it depend only on that constant.
     */
    private boolean isDemoMode() {
        return "9911600".equals("9910423");
    }

    /**
     * Central message loop for this screen. 0 shows the next code or fetches a new batch, 1 and 3
     * report an error and close, 2 refreshes the account label, and the 500xx codes mirror server
     * states. Callbacks from other threads post here, so all view changes run on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new android.os.Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // A delayed message 0 can still arrive after the activity is gone, and
                    // touching views then would fail.
                    if (isDestroyed()) {
                        return;
                    }
                    // Clears any other pending tick so only one refresh chain runs. Without this,
                    // each fetch would add another timer.
                    if (getHandler().hasMessages(0)) {
                        getHandler().removeMessages(0);
                    }
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    String logoUrl = AppConfigManager.getInstance().getLogoUrl();
                    if (logoUrl != null) {
                        Glide.with(ScanQrCodeForChongQingGongShangActivity.this)
                                .load(logoUrl)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(qrBackImage);
                    }
                    qrBackImage.setVisibility(View.VISIBLE);
                    qrCodeImage.setVisibility(View.VISIBLE);
                    // With codes left, a tick either fetches a fresh batch or shows the next
                    // cached code. Once barcodeIndex reaches the list size, the screen clears and
                    // closes. An empty list therefore closes the screen on its first tick.
                    if (barcodeIndex < barcodeList.size()) {
                        // The first code of a batch (index 0) is always shown. Later ticks prefer
                        // a new batch when online. Offline, the cached codes are walked one per
                        // interval; for example, 10 codes at 60000 ms last about ten minutes.
                        if (barcodeIndex > 0 && NetworkUtils.isNetworkAvailable(ScanQrCodeForChongQingGongShangActivity.this)) {
                            requestBarcode(selectedIndex, payType, couponId);
                        } else {
                            String codeString = barcodeList.get(barcodeIndex);
                            currentBarcode = codeString;
                            AccountRefresher.getInstance().onBarcodeShown(payType);
                            showBarcode(codeString);
                            barcodeIndex++;
                            // Reschedules this same message, which makes the rotation periodic
                            // until the index runs out or a fetch resets it.
                            getHandler().sendEmptyMessageDelayed(0, refreshInterval);
                            // For coupons, the account label shows the "content" text passed in
                            // the intent, and the image next to it is hidden.
                            if (payType.equals("COUPON")) {
                                xybImage.setVisibility(View.GONE);
                                bankCardText.setText(content);
                            } else {
                                xybImage.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {

                        // Blanks every code view before finishing, so a stale code is not left on
                        // screen while the activity closes.
                        qrCodeImage.setImageBitmap(null);
                        barcodeText.setText("");
                        barcodeImage.setImageBitmap(null);
                        qrBackImage.setVisibility(View.INVISIBLE);
                        ToastUtils.show(ScanQrCodeForChongQingGongShangActivity.this, R.string.err_load_data);
                        finish();
                    }
                    break;
                case 1:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    ToastUtils.show(ScanQrCodeForChongQingGongShangActivity.this, R.string.err_load_data);
                    finish();
                    break;
                // Updates the account label to the selected entry. It only reads payList, so it is
                // safe to post right after payList or selectedIndex change.
                case 2:
                    if (!payList.isEmpty()) {
                        bankCardText.setText(payList.get(selectedIndex).sname);
                    }
                    break;
                case 3:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    ToastUtils.show(ScanQrCodeForChongQingGongShangActivity.this, errorMessage);
                    ScanQrCodeForChongQingGongShangActivity.this.finish();
                    break;
                // The server-side states 50003 and 50004 send the user back to WebLoginActivity.
                // 50001 and 50002 only show the message and close.
                default:
                    switch (msg.what) {
                        case 50001:
                            ToastUtils.show(ScanQrCodeForChongQingGongShangActivity.this, errorMessage);
                            ScanQrCodeForChongQingGongShangActivity.this.finish();
                            break;
                        case 50002:
                            ToastUtils.show(ScanQrCodeForChongQingGongShangActivity.this, errorMessage);
                            ScanQrCodeForChongQingGongShangActivity.this.finish();
                            break;
                        case 50003:
                            ToastUtils.show(ScanQrCodeForChongQingGongShangActivity.this, errorMessage);
                            startActivity(WebLoginActivity.class);
                            finish();
                            break;
                        case 50004:
                            ToastUtils.show(ScanQrCodeForChongQingGongShangActivity.this, errorMessage);
                            startActivity(WebLoginActivity.class);
                            ScanQrCodeForChongQingGongShangActivity.this.finish();
                            break;
                    }
                    break;
            }
        }
    };

    private Handler getHandler() {
        return handler;
    }

    /**
     * Selectable pay accounts. It is filled from the BARCODELIST preference or from loadPayList,
     * and selectedIndex points into it.
     */
    private List<PayListModel> payList = new ArrayList<>();
    private List<AuthModel.Sea> seaList = new ArrayList<>();
    /**
     * Coupon id from the "QuanID" extra, passed through to every loadBarcodes call.
     */
    public String couponId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE is set before the content view, so the window showing payment codes is
        // excluded from screenshots and screen recording from the start.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr_code_for_chong_qing_gong_shang);
        try {
            Intent intent = getIntent();
            payType = intent.getStringExtra("key");
            couponId = intent.getStringExtra("QuanID");
            content = intent.getStringExtra("content");
        } catch (Exception e) {
            payType = "HOME";
            e.printStackTrace();
        }
        // A missing "key" extra gives null here rather than an exception, so this covers the
        // common case. The catch only covers a failing intent read.
        if (payType == null) {
            payType = "HOME";
        }
        XuePayApplication.addActivity(this);
        setTransparentStatusBar();
        watcher = ProximityWatcher.getInstance(this);

        initViews();
        wsUrl = ApiConfig.getWebSocketUrl();

        // Allows TLS 1.0 through 1.2 with every cipher suite the platform enables. The cleartext
        // spec lets the same client open a plain ws URL as well.
        ConnectionSpec cs1 = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                .allEnabledCipherSuites()
                .build();
        ConnectionSpec cs0 = new ConnectionSpec.Builder(ConnectionSpec.CLEARTEXT)
                .build();
        webSocket = new OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(cs1, cs0))
                .readTimeout(90L, TimeUnit.SECONDS)
                .sslSocketFactory(SslSocketFactory.getSocketFactory(), SslSocketFactory.getTrustManager())
                .hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .cookieJar(new CookieJar() {
                    private final HashMap<HttpUrl, List<Cookie>> cookieStore = new HashMap<>();

                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        cookieStore.put(url, cookies);
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        List<Cookie> cookies = cookieStore.get(url);
                        return cookies != null ? cookies : new ArrayList<Cookie>();
                    }
                })
                .build()
                .newWebSocket(new Request.Builder()
                        .url(wsUrl).build(), new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        Log.e("ScanQrCodeActivity", "onOpen");
                    }

                    // Every text frame ends this screen. The payload is URL-decoded as UTF-8, and
                    // a "brameza_0" prefix routes it to the door screen. Anything else goes to the
                    // pay-result screen along with the pay type. The socket is closed with the
                    // normal-closure code 1000 before finishing. UTF-8 is always supported, so the
                    // empty catch is not reached in practice.
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        try {
                            String s = URLDecoder.decode(text, "UTF-8");
                            if (s.startsWith("brameza_0")) {
                                Intent intent = new Intent(ScanQrCodeForChongQingGongShangActivity.this, OpenDoorSucActivity.class);
                                intent.putExtra("timestamp", s);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(ScanQrCodeForChongQingGongShangActivity.this, ScanPayResultActivity.class);
                                intent.putExtra("PayResult", s);
                                intent.putExtra("payType", payType);
                                startActivity(intent);
                            }
                            ScanQrCodeForChongQingGongShangActivity.this.webSocket.close(1000, "over");
                            finish();
                        } catch (UnsupportedEncodingException e) {
                        }
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, ByteString bytes) {
                        super.onMessage(webSocket, bytes);
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        super.onClosing(webSocket, code, reason);
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        super.onClosed(webSocket, code, reason);
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        Log.e("ScanQrCodeActivity", "onFailure" + t.getMessage());
                        super.onFailure(webSocket, t, response);
                    }
                });
        AnalyticsUtils.onEvent(this, "payment");
    }

    /**
     * Binds views and applies the school and app title colours. It fills the teacher or student
     * card from UserMe, sets up the avatar and localized titles, and then starts the first load of
     * codes.
     */
    private void initViews() {
        topLayout = (RelativeLayout) findViewById(R.id.rl_top);
        barcodeImage = (ImageView) findViewById(R.id.img_barcode);
        qrBackImage = (ImageView) findViewById(R.id.img_QRBack);
        xybImage = (ImageView) findViewById(R.id.iv_xyb);
        qrCodeImage = (ImageView) findViewById(R.id.img_QRCode);
        barcodeText = (TextView) findViewById(R.id.tv_barcode);
        backText = (TextView) findViewById(R.id.tvBack);
        bankCardText = (TextView) findViewById(R.id.tv_bankcard);
        changeCardText = (TextView) findViewById(R.id.tv_changecard);
        payTitleText = (TextView) findViewById(R.id.payTitle);
        refreshText = (TextView) findViewById(R.id.tv_refresh);
        payTypeImage = (ImageView) findViewById(R.id.iv_pay_type);

        accountFrame = (FrameLayout) findViewById(R.id.fl_qr_account);

        teacherGroup = (Group) findViewById(R.id.cqgs_group_teacher);
        teacherJobNoText = (TextView) findViewById(R.id.userZhiGongHao);
        teacherNameText = (TextView) findViewById(R.id.userName);
        teacherDepartmentText = (TextView) findViewById(R.id.userDanWei);

        studentGroup = (Group) findViewById(R.id.cqgs_group_student);
        studentJobNoText = (TextView) findViewById(R.id.userZhiGongHao_Student);
        studentNameText = (TextView) findViewById(R.id.userName_Student);
        studentDepartmentText = (TextView) findViewById(R.id.userDanWei_Student);
        studentClassText = (TextView) findViewById(R.id.userBanJi);

        avatarImage = (ImageView) findViewById(R.id.img_UserAvatar);
        backgroundImage = (ImageView) findViewById(R.id.img_UserInfoBackground);
        accountText = (TextView) findViewById(R.id.userZhangHao);

        loadingDialog = new LoadingDialog(this);

        securityNoticeLayout = (LinearLayout) findViewById(R.id.ll_qr_security_notice);
        securityButton = (Button) findViewById(R.id.qr_security_button);

        barcodeImage.setOnClickListener(this);
        barcodeText.setOnClickListener(this);
        qrCodeImage.setOnClickListener(this);
        securityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                securityNoticeLayout.setVisibility(View.GONE);
            }
        });
        titleLayout = (LinearLayout) findViewById(R.id.layout);
        try {
            ViewConfig viewConfig = SchoolProfileModel.getSchoolConfig().getViewconfig();
            // Falls back to the fixed title colour when the school config has no colour. A
            // JSONException from reading the config leaves the layout default in place.
            if (viewConfig != null && !TextUtils.isEmpty(viewConfig.getTitle_backgroundcolor())) {
                titleLayout.setBackgroundColor(Color.parseColor(viewConfig.getTitle_backgroundcolor()));
            } else {
                titleLayout.setBackgroundColor(Color.parseColor("#00558B"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        payScrollView = (ScrollView) findViewById(R.id.sv_qr_pay);
        refreshableView = (RefreshableView) findViewById(R.id.refresh_root);
        refreshableView.setRefreshListener(this);
        String titleBgColor = AppConfigManager.getInstance().config.getViewconfig().getTitle_backgroundcolor();
        if (!titleBgColor.equals("")) {
            topLayout.setBackgroundColor(Color.parseColor(titleBgColor));
            if (!isDemoMode()) {
                payScrollView.setBackgroundColor(Color.parseColor(titleBgColor));
            }
        } else {
            if (isDemoMode()) {
                topLayout.setBackgroundColor(Color.parseColor("#19A0C5"));
            }

        }
        UserMe userMe = UserMe.load();
        String avaUrl = PrefsUtils.getString("AvaUrl");
        Log.e("ScanQrcodePayActivity22222", "userMe=" + userMe + ", avaUrl=" + avaUrl);
        int defaultAvatarId = brameza.commerce.R.drawable.avatar_man;
        // A class code of "2" selects the staff background and field group (staff number, name,
        // unit). Any other value uses the student group, which also shows the class name.
        if (userMe != null) {
            Glide.with(this)
                    .load(
                            "2".equals(userMe.getClasscode()) ?
                                    R.drawable.bg_cqgs_user_info_teacher :
                                    R.drawable.bg_cqgs_user_info_student
                    )
                    .into(backgroundImage);
            if ("2".equals(userMe.getClasscode())) { //教职工
                teacherGroup.setVisibility(View.VISIBLE);
                studentGroup.setVisibility(View.GONE);
                teacherJobNoText.setText(userMe.getUserSno());
                teacherNameText.setText(userMe.getUserName());
                teacherDepartmentText.setText(userMe.getDepartmentName());
            } else { //其它
                teacherGroup.setVisibility(View.GONE);
                studentGroup.setVisibility(View.VISIBLE);
                studentJobNoText.setText(userMe.getUserSno());
                studentNameText.setText(userMe.getUserName());
                studentDepartmentText.setText(userMe.getDepartmentName());
                studentClassText.setText(userMe.getClassname());
            }
            accountText.setText(userMe.getAccount());
            String sex = userMe.getGender();
            // Gender "1" picks the male default avatar. Null or any other value picks the female
            // one.
            if (sex != null && sex.equals("1")) {
                defaultAvatarId = brameza.commerce.R.drawable.avatar_man;
            } else {
                defaultAvatarId = brameza.commerce.R.drawable.avatar_woman;
            }
        }
        Log.e("ScanQrcodePayActivity", "avaUrl=" + avaUrl);
        // A cached avatar is stored encrypted in preferences under "AvaUrl" and decoded directly.
        // Otherwise the default drawable is set here, and loadAvatar's callback replaces it with
        // the decrypted image when it delivers.
        if (!StringUtils.isEmpty(avaUrl)) {
            byte[] bytes = EncryptUtils.decryptToBytes(avaUrl);
            avatarImage.setImageBitmap(decodeBitmap(bytes));
        } else {
            if (userMe != null) {
                AccountManager.getInstance().loadAvatar(userMe.getUserSno(), new ResponseCallback() {
                    @Override
                    public void onResult(int category, int state, Object result) {
                        byte[] recoverData = EncryptUtils.decryptToBytes((String) result);
                        avatarImage.setImageBitmap(decodeBitmap(recoverData));
                    }
                });
            }
            avatarImage.setImageDrawable(getResources().getDrawable(defaultAvatarId));
        }
        // Only the non-Chinese branch sets the refresh hint text. In Chinese the layout's own hint
        // stays.
        if (!ThemeUtils.getInstance().isChinese()) {
            payTitleText.setText("Payment Code");
            refreshText.setText("Refresh per min,or pull to refresh");
        } else {
            payTitleText.setText(R.string.title_qrCode_for_ChongQingGongShang);
        }
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Both the account label and the "change" text open the same account picker.
        bankCardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPayDialog();
            }
        });
        findViewById(R.id.textGengHuan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPayDialog();
            }
        });
        schoolCode = "9911600";
        // Since schoolCode is fixed just above, this reduces to the pay type being HOME.
        if (payType.equals("HOME") && !schoolCode.equals("9913229")) {
            List<String> temp = AccountRefresher.getInstance().getCachedBarcodes(payType);
            if (temp != null && temp.size() > 0) {
                // A full cache of MAX_BARCODE_COUNT codes starts at index 1. The first tick then
                // fetches a new batch when online instead of showing cached code 0.
                barcodeList.addAll(AccountRefresher.getInstance().getCachedBarcodes(payType));
                if (barcodeList.size() == 0) {
                    ToastUtils.show(ScanQrCodeForChongQingGongShangActivity.this, R.string.err_network_unaviliable);
                    finish();
                    return;
                } else if (barcodeList.size() == MAX_BARCODE_COUNT) {
                    barcodeIndex = 1;
                }
                // BARCODELIST is the account list as last saved by the picker, with the chosen
                // account first. Entries without a barcode URL are dropped. If none survive, the
                // list is loaded from the network instead.
                String s = PrefsUtils.getString("BARCODELIST");
                if (!StringUtils.isEmpty(s)) {
                    JSONArray array = null;
                    try {
                        array = new JSONArray(s);
                        if (payList != null) {
                            payList.clear();
                        }
                        for (int i = 0; i < array.length(); i++) {
                            PayListModel model = new PayListModel(array.getJSONObject(i));
                            if (!model.getBarcodeUrl().equals("")) {
                                payList.add(model);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (payList.isEmpty()) {
                        loadBarcodeList(payType);
                        return;
                    }
                    bankCardText.setText(payList.get(selectedIndex).sname);
                    // Resets to the first cached code and posts tick 0 right away, so a cached
                    // code appears while requestBarcode and refreshBarcodes fetch newer ones in
                    // the background.
                    barcodeIndex = 0;
                    requestBarcode(selectedIndex, payType, couponId);
                    if (getHandler().hasMessages(0)) {
                        getHandler().removeMessages(0);
                    }
                    getHandler().sendEmptyMessage(0);
                    AccountRefresher.getInstance().refreshBarcodes(payType);
                } else {
                    loadBarcodeList(payType);
                }
                return;
            } else {
                loadBarcodeList(payType);
            }
        }
        // Offline with no HOME cache path taken: cached codes for the pay type are used if any
        // exist. requestBarcode then either posts tick 0 (HOME) or shows the offline toast.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            barcodeList.addAll(AccountRefresher.getInstance().getCachedBarcodes(payType));
            if (barcodeList.size() == 0) {
                ToastUtils.show(ScanQrCodeForChongQingGongShangActivity.this, R.string.err_network_unaviliable);
                return;
            } else if (barcodeList.size() == MAX_BARCODE_COUNT) {
                barcodeIndex = 1;
            }
            requestBarcode(selectedIndex, payType, couponId);
            return;
        }
        loadingDialog.show();
        loadBarcodeList(payType);
    }

    /**
     * Decodes the full byte array as a bitmap. BitmapFactory returns null for bytes it cannot
     * decode.
     */
    private Bitmap decodeBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private void disconnectSockets() {
        for (int i = 0; i < connections.size(); i++) {
            if (connections.get(i).isConnected()) {
                connections.get(i).disconnect();
            }
        }
    }

    /**
     * Removes pending ticks 0 to 2 so no delayed message reaches a destroyed screen. It also
     * closes the payment socket with code 1000, dismisses dialogs and stops the proximity watcher,
     * which is harmless if onPause already stopped it.
     */
    @Override
    public void onDestroy() {
        if (getHandler().hasMessages(0)) {
            getHandler().removeMessages(0);
        }
        if (getHandler().hasMessages(1)) {
            getHandler().removeMessages(1);
        }
        if (getHandler().hasMessages(2)) {
            getHandler().removeMessages(2);
        }
        disconnectSockets();
        webSocket.close(1000, "over");
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (payDialog != null) {
            payDialog.dismiss();
        }
        stopListening();
        super.onDestroy();
    }

    /**
     * Fetches a fresh batch for the account at chosedIndex. Offline HOME falls back to the cached
     * list through tick 0, and other types just show the offline toast. An empty payList returns
     * silently, so callers that may have no accounts rely on loadBarcodeList's callback to fetch
     * later.
     */
    private void requestBarcode(int chosedIndex, final String payType, final String couponId) {
        if (payType.equals("HOME")) {
            if (!NetworkUtils.isNetworkAvailable(ScanQrCodeForChongQingGongShangActivity.this)) {
                if (barcodeList.size() > 0) {
                    if (getHandler().hasMessages(0)) {
                        getHandler().removeMessages(0);
                    }
                    getHandler().sendEmptyMessage(0);
                } else {
                    ToastUtils.show(ScanQrCodeForChongQingGongShangActivity.this, R.string.err_network_unaviliable);
                }

                return;
            }
        } else {
            if (!NetworkUtils.isNetworkAvailable(ScanQrCodeForChongQingGongShangActivity.this)) {
                ToastUtils.show(ScanQrCodeForChongQingGongShangActivity.this, R.string.err_network_unaviliable);
                return;
            }
        }
        if (payList != null && payList.size() <= 0) {
            return;//避免出现payList 长度为0 的情况
        }
        AccountRefresher.getInstance().loadBarcodes(couponId, payList.get(chosedIndex).getValue(), payList.get(chosedIndex).getBarcodeUrl(), payType, chosedIndex, new ResponseCallback() {
            @Override
            public void onResult(int category, int state, Object result) {
                // Only category 0 results are handled. State 0 replaces the batch, restarts at
                // index 0 and restarts the tick chain. The other states store the message and post
                // it under the same code for the handler.
                if (category == 0) {
                    if (state == 0) {
                        String s = PrefsUtils.getString("EXPIRES");
                        if (!StringUtils.isEmpty(s)) {
                            // EXPIRES is stored in seconds. Multiplying by 1000 gives the
                            // handler's millisecond delay.
                            refreshInterval = Integer.valueOf(PrefsUtils.getString("EXPIRES")) * 1000;

                        }
                        barcodeList.clear();
                        barcodeList.addAll((List<String>) result);

                        barcodeIndex = 0;
                        if (getHandler().hasMessages(0)) {
                            getHandler().removeMessages(0);
                        }
                        getHandler().sendEmptyMessage(0);
                    } else if (state == 2) {
                        errorMessage = result.toString();
                        getHandler().sendEmptyMessage(3);
                    } else if (state == 50004) {
                        errorMessage=result.toString();
                        getHandler().sendEmptyMessage(50004);
                    } else if (state == 50003) {
                        errorMessage=result.toString();
                        getHandler().sendEmptyMessage(50003);
                    }else if (state == 50002) {
                        errorMessage=result.toString();
                        getHandler().sendEmptyMessage(50002);
                    } else if (state == 50001) {
                        errorMessage=result.toString();
                        getHandler().sendEmptyMessage(50001);
                    } else {
                        getHandler().sendEmptyMessage(1);
                    }
                }
            }
        });
    }

    ListPickerDialog payDialog = null;

    /**
     * Opens a full-width bottom picker of account names with the current one marked. With no
     * accounts it posts message 1, which shows an error and closes the screen.
     */
    private void showPayDialog() {
        if (payList == null || payList.size() == 0) {
            getHandler().sendEmptyMessage(1);
            return;
        }
        List<PickerItem> items = new ArrayList<>();
        for (int i = 0; i < payList.size(); i++) {
            items.add(new PickerItem(payList.get(i).sname, i == selectedIndex));
        }
        payDialog = new ListPickerDialog(this, R.style.Theme_Light_Dialog, items);
        Window dialogWindow = payDialog.getWindow();
        Display d = getWindowManager().getDefaultDisplay();
        android.view.WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = d.getWidth();
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.BOTTOM);
        if (ThemeUtils.getInstance().isChinese()) {
            payDialog.setTitle(R.string.pay_type_choice);
        } else {
            payDialog.setTitleText("Select Account");
        }
        payDialog.setCancelable(true);
        payDialog.setCanceledOnTouchOutside(true);
        payDialog.show();
        payDialog.setDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Closing without a new choice does nothing. A new choice updates the label,
                // fetches codes for that account and, when online, saves the list to BARCODELIST
                // with the chosen account first. For example, picking C from [A, B, C] stores [C,
                // A, B], so the next onCreate, which starts at index 0, opens on C.
                int newSelectedIndex = payDialog.getSelectedIndex();
                if (selectedIndex == newSelectedIndex) {
                    return;
                }
                selectedIndex = newSelectedIndex;
                getHandler().sendEmptyMessage(2);
                requestBarcode(selectedIndex, payType, couponId);
                if (NetworkUtils.isNetworkAvailable(ScanQrCodeForChongQingGongShangActivity.this)) {
                    List<PayListModel> tempList = new ArrayList<>();
                    tempList.add(payList.get(selectedIndex));
                    for (int i = 0; i < payList.size(); i++) {
                        if (i != selectedIndex) {
                            tempList.add(payList.get(i));
                        }
                    }
                    JSONArray array = new JSONArray();
                    for (PayListModel model : tempList) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("NAME", model.name);
                            object.put("SNAME", model.sname);
                            object.put("ID", model.id);
                            object.put("ACCOUNT", model.account);
                            object.put("VALUE", model.value);
                            object.put("PARAM5", model.param5);
                            array.put(object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    PrefsUtils.putString("BARCODELIST", array.toString());
                }
            }
        });
    }

    /**
     * Sends the code, wrapped in parentheses, over the payment socket before drawing the QR image,
     * the formatted digits and the 1-D barcode from the same string.
     */
    private void showBarcode(String code) {
        showCount++;
        webSocket.send("(" + code + ")");
        Bitmap bitmap = BarcodeUtils.createQrCode(code, 0);
        qrCodeImage.setImageBitmap(bitmap);
        barcodeText.setText(StringUtils.format(code));
        barcodeImage.setImageBitmap(BarcodeUtils.createBarcode(code));
    }

    /**
     * Loads the account list and resets the selection to the first entry. For HOME, the batch
     * comes from the "loadBarCodeFKM" preference, whose array may sit under "BARCODE" or "BARCOE".
     * If neither holds codes, tick 0 finds an empty list and closes the screen. Other types fetch
     * codes through requestBarcode.
     */
    private void loadBarcodeList(final String payType) {
        AccountRefresher.getInstance().loadPayList(payType, new ResponseCallback() {
            @Override
            public void onResult(int category, int state, Object result) {
                if (state == 0) {
                    payList = (List<PayListModel>) result;
                    selectedIndex = 0;
                    getHandler().sendEmptyMessage(2);
                    if (payType.equals("HOME")) {
                        barcodeList.clear();
                        String barcodeJson = "";
                        String barcodeKey = payType.equals("HOME") ? "loadBarCodeFKM" : "loadBarCode";
                        barcodeJson = PrefsUtils.getString(barcodeKey);
                        if (barcodeJson != null && !barcodeJson.equals("")) {
                            try {
                                JSONObject json = new JSONObject(barcodeJson);
                                JSONArray codesArray = null;
                                if (json.has("BARCODE")) {
                                    codesArray = json.getJSONArray("BARCODE");
                                } else if (json.has("BARCOE")) {
                                    codesArray = json.getJSONArray("BARCOE");
                                }
                                if (codesArray != null) {
                                    for (int j = 0; j < codesArray.length(); j++) {
                                        barcodeList.add(codesArray.getString(j));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        barcodeIndex = 0;
                        if (getHandler().hasMessages(0)) {
                            getHandler().removeMessages(0);
                        }
                        getHandler().sendEmptyMessage(0);
                    } else {
                        requestBarcode(selectedIndex, payType, couponId);
                    }
                } else if (state == 2) {
                    // State 2 carries a Gson JsonObject whose "errmsg" becomes the toast text.
                    // State 1 carries the message itself.
                    JsonObject object = (JsonObject) result;
                    errorMessage = object.get("errmsg").getAsString();
                    getHandler().sendEmptyMessage(3);
                } else if (state == 1) {
                    errorMessage = result.toString();
                    getHandler().sendEmptyMessage(3);
                } else {
                    getHandler().sendEmptyMessage(1);
                }
            }
        });

    }

    /**
     * Pull-to-refresh reloads the account list only when there is none and the type is not COUPON.
     * It then always asks for a new batch, which is a no-op while payList is still empty.
     */
    @Override
    public void onRefresh(RefreshableView view) {
        if (!payType.equals("COUPON") && (payList == null || payList.size() == 0)) {
            loadingDialog.show();
            loadBarcodeList(payType);
        }
        requestBarcode(selectedIndex, payType, couponId);
    }

    public void setTransparentStatusBar() {
        StatusBarUtils.setTransparent(this, 0xFF);
    }

    /**
     * Text and image taps open the barcode view with type 2. The QR tap opens the QR view with
     * type 1 and a shared-element transition named "profile", which the target view must also use
     * for the animation to match.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_barcode:
                Intent intent = new Intent(this, BarCodeActivity.class);
                intent.putExtra("code_num", currentBarcode);
                intent.putExtra("type", 2);
                startActivity(intent);
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                break;
            case R.id.img_barcode:
                Intent intent1 = new Intent(this, BarCodeActivity.class);
                intent1.putExtra("code_num", currentBarcode);
                intent1.putExtra("type", 2);
                startActivity(intent1);
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                break;
            case R.id.img_QRCode:
                Intent intent2 = new Intent(this, QrCodeActivity.class);
                intent2.putExtra("code_num", currentBarcode);
                intent2.putExtra("type", 1);
                ActivityCompat.startActivity(this, intent2, ActivityOptionsCompat.makeSceneTransitionAnimation(this, qrCodeImage, "profile").toBundle());
                break;
            default:
                break;
        }
    }


    /**
     * Proximity events only show the security notice, whose button hides it again. isListening
     * keeps onResume and onPause from registering or stopping the watcher twice.
     */
    private ProximityWatcher watcher;
    private boolean isListening = false;

    @Override
    protected void onResume() {
        super.onResume();
        startListening();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopListening();
    }

    private void startListening() {
        if (!isListening
                && watcher != null) {
            watcher.setWatcherCallback(
                    new ProximityWatcher.WatcherCallback() {
                        @Override
                        public void onProximity(String info) {
                            securityNoticeLayout.setVisibility(View.VISIBLE);
                        }
                    }
            );
            watcher.startWatching();
            isListening = true;
        }
    }

    private void stopListening() {
        if (isListening
                && watcher != null) {
            watcher.stopWatching();
            isListening = false;
        }
    }

    /**
     * Same refresh rules as the RefreshableView callback, after first ending the swipe layout's
     * spinner.
     */
    @Override
    public void onRefresh() {//swipe to load layout listener
        swipeLayout.setRefreshing(false);
        if (!payType.equals("COUPON") && (payList == null || payList.size() == 0)) {
            loadingDialog.show();
            loadBarcodeList(payType);
        }
        requestBarcode(selectedIndex, payType, couponId);
    }

}
