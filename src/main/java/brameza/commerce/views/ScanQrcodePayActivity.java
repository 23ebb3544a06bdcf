/*
 * Shows a rotating payment QR code and barcode for the signed-in user and waits for the payment or
 * door result on a WebSocket. onCreate picks a layout, reads the intent extras and builds the
 * views, which choose between cached barcodes and a fetch through loadPayList and loadPayCode; it
 * then opens the socket. Each fetch fills barcodeList and posts message 0, and the handler shows
 * barcodeList[barcodeIndex] through showBarcode and schedules the next tick. showBarcode also
 * sends each code over the socket, and a server message opens a result screen. All posting and
 * removal goes through getActiveHandler, so the two handlers share the same message codes and the
 * fields barcodeList, barcodeIndex, payList, selectedIndex and errorMessage.
 */
package brameza.commerce.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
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
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.ConnectionSpec;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brameza.commerce.R;
import brameza.commerce.api.ApiConfig;
import brameza.commerce.application.AnalyticsUtils;
import brameza.commerce.application.XuePayApplication;
import brameza.commerce.component.ListPickerDialog;
import brameza.commerce.component.LoadingDialog;
import brameza.commerce.component.PickerItem;
import brameza.commerce.net.AccountManager;
import brameza.commerce.net.AccountRefresher;
import brameza.commerce.net.AppConfigManager;
import brameza.commerce.net.AuthController;
import brameza.commerce.net.ResponseCallback;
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
import brameza.commerce.views.widget.pulltorefresh.SwipeRefreshHeaderLayout;
import brameza.commerce.views.widget.pulltorefresh.SwipeToLoadLayout;

/**
 * Implements two refresh callbacks: onRefresh(RefreshableView) for the older pull layout and the
 * no-argument onRefresh() for the swipe layout. Both end in the same reload path.
 */
public class ScanQrcodePayActivity extends BaseActivity implements View.OnClickListener,RefreshableView.RefreshListener, PullRefreshListener {

	private TextView barcodeText;
	private ImageView barcodeImage;
	private ImageView qrBackImage;
	private ImageView qrCodeImage;
	private TextView backText;
	private TextView bankCardText;
	private TextView changeCardText;
	private TextView payTitleText;
	private TextView refreshText;
	private ImageView payTypeImage;
	private ImageView xybImage;
	private RefreshableView refreshView;
	private RelativeLayout topLayout;
	private ImageView backgroundImage;
	private LinearLayout rootLayout;
	private ImageView userImage;
	private TextView nameText;
	private TextView jobNumberText;
	private TextView collegeText;
	private ImageView logoImage;
	private ImageView changeSkinImage;
	private TextView identifyText;

	private LinearLayout securityNoticeLayout;
	private Button securityButton;
	/**
	 * Codes in display order for the current account; replaced as a whole after every successful
	 * fetch and read one entry per handler tick.
	 */
	private List<String> barcodeList = new ArrayList<String>();
	/**
	 * Milliseconds between handler ticks; loadPayCode overwrites it from the "EXPIRES" preference
	 * in seconds, e.g. "30" becomes 30 * 1000 = 30000.
	 */
	private int refreshInterval = 60 * 1000;//60s
	/**
	 * Index of the next code a tick will show; the tick increments it after showing, and once it
	 * reaches barcodeList.size() the screen is cleared and the activity finishes.
	 */
	private int barcodeIndex = 0;
	/**
	 * Position in payList of the account whose codes are shown; reset to 0 whenever loadPayList
	 * succeeds.
	 */
	private int selectedIndex = 0;//选择第几个

	/**
	 * The code last rendered by a tick; onClick passes it to the enlarged QR and barcode screens.
	 */
	public String codeNum;

	/**
	 * Static, so it is shared by every instance and read by both handlers and the socket listener;
	 * onCreate sets it to "HOME" when the extra is absent.
	 */
	public static String payType;//支付类型
	/**
	 * Passed through to AccountRefresher.loadBarcodes on every fetch; onCreate overwrites it from
	 * the "QuanID" extra, so it can become null.
	 */
	public String quanId="0";
	private LoadingDialog loadingDialog;
	private FrameLayout accountLayout;
	/**
	 * Text from the "content" extra, shown in the account label instead of an account name when
	 * payType is "COUPON".
	 */
	public String content;

	/**
	 * Keeps startListening and stopListening paired, so the watcher is started at most once per
	 * resume and stopped at most once.
	 */
	private boolean isListening;
	private ProximityWatcher watcher;

	/**
	 * A cached list of exactly this many codes makes initViews start at index 1, so that with a
	 * network the first tick fetches fresh codes instead of showing the cached code.
	 */
	private final int maxBarcodeCount = 10;//条码刷新的数量
	private int showCount = 0;//当前显示的是第几个条码

	////////////PULL REFRESH///////////////////////
	private ScrollView scrollView;
	private SwipeToLoadLayout swipeLayout;
	private SwipeRefreshHeaderLayout refreshHeader;

	/**
	 * Assigned a fixed value in initViews before the HOME cache check compares it.
	 */
	private String schoolCode;
	////////////WEBSOCKET///////////////////////
	private WebSocket webSocket;
	private List<WebSocketConnection> connections = new ArrayList<WebSocketConnection>();
	private String webSocketUrl;

	/**
	 * Disconnects every connection in the list that still reports connected; entries that are
	 * already closed are skipped.
	 */
	private void disconnectAll() {
		for(int i=0; i<connections.size(); i++) {
			if(connections.get(i).isConnected()) {
				connections.get(i).disconnect();
			}
		}
	}



	/**
	 * Handler that holds the activity weakly, so queued or delayed ticks do not keep a finished
	 * activity alive. It is the active handler when the school does not use the card-package
	 * layout, and unlike the inner handler its tick also loads the app logo behind the QR code.
	 */
	public static class WeakHandler extends Handler {
		private final WeakReference<ScanQrcodePayActivity> activityRef;

		private WeakHandler(ScanQrcodePayActivity activity) {
			super();
			this.activityRef = new WeakReference<>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The activity may already have been collected while a delayed message waited in the
			// queue.
			if (activityRef == null || activityRef.get() == null) {
				return;
			}
			ScanQrcodePayActivity activity = activityRef.get();
			switch (msg.what) {
				// Tick: shows the next code, or refetches, and then schedules itself again after
				// refreshInterval.
				case 0:
					if(activity.isDestroyed()) {
						return;
					}
					// Drops any pending tick so that only one chain of delayed ticks exists, even
					// when a fetch callback and a timer both post message 0.
					if (activity.getActiveHandler().hasMessages(0)) {
						activity.getActiveHandler().removeMessages(0);
					}
					if (activity.loadingDialog.isShowing()) {
						activity.loadingDialog.dismiss();
					}
					// 在父布局中间加入显卡logo图片
					String logoUrl = AppConfigManager.getInstance().getLogoUrl();
					if (logoUrl != null) {
						Glide.with(activity).load(logoUrl)
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.into(activity.qrBackImage);
					}
					activity.qrBackImage.setVisibility(View.VISIBLE);
					activity.qrCodeImage.setVisibility(View.VISIBLE);
					// With a network, every tick after the first fetches a new batch instead of
					// advancing. The fetch resets barcodeIndex to 0 and posts a new tick. Example
					// with 10 codes: the first tick shows code 0 and sets the index to 1. Sixty
					// seconds later it refetches if online, or shows code 1 if offline.
					if (activity.barcodeIndex < activity.barcodeList.size()) {
						if (activity.barcodeIndex > 0) {
							if (NetworkUtils.isNetworkAvailable(activity)) {
								activity.loadPayCode(activity.selectedIndex, payType, activity.quanId);
								return;
							}
						}
						String codeNum = activity.barcodeList.get(activity.barcodeIndex);
						activity.codeNum = codeNum;
						// Tells AccountRefresher which cached code type was just consumed before
						// the code is drawn.
						AccountRefresher.getInstance().onBarcodeShown(payType);
						activity.showBarcode(codeNum);
						activity.barcodeIndex++;
						// Schedules the next tick; onDestroy removes it, and the isDestroyed check
						// above covers a tick that slips through.
						activity.getActiveHandler().sendEmptyMessageDelayed(0, activity.refreshInterval);
						if (payType.equals("COUPON")) {
							activity.xybImage.setVisibility(View.GONE);
							activity.bankCardText.setText(activity.content);
						} else {
							activity.xybImage.setVisibility(View.VISIBLE);
						}
					} else {
						activity.qrCodeImage.setImageBitmap(null);
						activity.barcodeText.setText("");
						activity.barcodeImage.setImageBitmap(null);
						activity.qrBackImage.setVisibility(View.INVISIBLE);
						ToastUtils.show(activity, R.string.err_load_data);
						activity.finish();
					}
					break;
				// Generic load failure posted by fetch callbacks or by an empty account picker; it
				// always closes the screen.
				case 1:
					if (activity.loadingDialog.isShowing()) {
						activity.loadingDialog.dismiss();
					}
					ToastUtils.show(activity, R.string.err_load_data);
					activity.finish();
					break;
				// Refreshes the account label from payList after the list or the selection
				// changes.
				case 2:
					if (!activity.payList.isEmpty()) {
						activity.bankCardText.setText(activity.payList.get(activity.selectedIndex).sname);
					}
					break;
				// errorMessage must be set by the poster before this message is sent; loadPayCode
				// and loadPayList do so.
				case 3:
					if (activity.loadingDialog.isShowing()) {
						activity.loadingDialog.dismiss();
					}
					ToastUtils.show(activity, activity.errorMessage);
					activity.finish();
					break;
				// Server result codes 50004 and 50003 send the user to WebLoginActivity before
				// closing; 50002 and 50001 only show the message.
				case 50004:
					ToastUtils.show(activity, activity.errorMessage);
					activity.startActivity(WebLoginActivity.class);
					activity.finish();
					break;
				case 50003:
					ToastUtils.show(activity, activity.errorMessage);
					activity.startActivity(WebLoginActivity.class);
					activity.finish();
					ToastUtils.show(activity, activity.errorMessage);
					activity.finish();
					break;
				case 50002:
					ToastUtils.show(activity, activity.errorMessage);
					activity.finish();
					break;
				case 50001:
					ToastUtils.show(activity, activity.errorMessage);
					activity.finish();
					break;
				default:
					break;
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private WeakHandler weakHandler = new WeakHandler(this);

	/**
	 * Anonymous inner handler with a strong reference to the activity, used by getActiveHandler
	 * for the card-package school. It mirrors WeakHandler's message codes but leaves the logo and
	 * qrBackImage alone.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 0:
					if(isDestroyed()) {
						return;
					}
					if (getActiveHandler().hasMessages(0)) {
						getActiveHandler().removeMessages(0);
					}
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					qrCodeImage.setVisibility(View.VISIBLE);
					if (barcodeIndex < barcodeList.size()) {
						if (barcodeIndex > 0) {
							if (NetworkUtils.isNetworkAvailable(ScanQrcodePayActivity.this)) {
								loadPayCode(selectedIndex, payType, quanId);
								return;
							}
						}
						String codeNum = barcodeList.get(barcodeIndex);
						ScanQrcodePayActivity.this.codeNum = codeNum;
						AccountRefresher.getInstance().onBarcodeShown(payType);
						showBarcode(codeNum);
						barcodeIndex++;
						getActiveHandler().sendEmptyMessageDelayed(0, refreshInterval);
						if(!isCardPackageSchool()) {
							if (payType.equals("COUPON")) {
								xybImage.setVisibility(View.GONE);
								bankCardText.setText(content);
							} else {
								xybImage.setVisibility(View.VISIBLE);
							}
						}
					} else {
						qrCodeImage.setImageBitmap(null);
						barcodeText.setText("");
						barcodeImage.setImageBitmap(null);
						ToastUtils.show(ScanQrcodePayActivity.this, R.string.err_load_data);
						finish();
					}
					break;

				case 1:
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					ToastUtils.show(ScanQrcodePayActivity.this, R.string.err_load_data);
					finish();
					break;
				case 2:
					// The card-package layout never binds bankCardText, so this null check is what
					// lets message 2 run there.
					if(bankCardText!=null && !payList.isEmpty()){
						bankCardText.setText(payList.get(selectedIndex).sname);
					}
					break;
				case 3:
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					ToastUtils.show(ScanQrcodePayActivity.this, errorMessage);
					finish();
					break;
				case 50004:
					ToastUtils.show(ScanQrcodePayActivity.this, errorMessage);

					startActivity(WebLoginActivity.class);

					finish();
					break;
				case 50003:
					ToastUtils.show(ScanQrcodePayActivity.this, errorMessage);
					startActivity(WebLoginActivity.class);
					finish();
					ToastUtils.show(ScanQrcodePayActivity.this, errorMessage);
					finish();
					break;
				case 50002:
					ToastUtils.show(ScanQrcodePayActivity.this, errorMessage);
					finish();
					break;
				case 50001:
					ToastUtils.show(ScanQrcodePayActivity.this, errorMessage);
					finish();
					break;
			}
		}
	};
	/**
	 * Evaluated on every call from the school config, so the posting and removing sites all
	 * resolve to the same handler as long as the school id does not change during the activity's
	 * life.
	 */
	private Handler getActiveHandler() {
		if(isCardPackageSchool()) {
			return handler;
		} else {
			return weakHandler;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before setContentView so the window is secure from the first frame; this blocks
		// screenshots and recording of the payment codes.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		super.onCreate(savedInstanceState);

		// Layout choice must match the view ids that initViews or initCardPackageViews look up
		// afterwards.
		if (isLayoutV2()){//判断设置不同的视图模板
			setContentView(R.layout.activity_scan_qrcode_pay_2);
		} else if(isCardPackageSchool()) { // 卡包样式的学校
			setContentView(R.layout.activity_scan_qrcode_pay_for_ynysxy);
		} else {
			setContentView(R.layout.activity_scan_qrcode_pay);
		}

		Intent intent = getIntent();
		// A missing "key" extra gives null, which the check below turns into "HOME"; a missing
		// "QuanID" leaves quanId null.
		try {
			payType = intent.getStringExtra("key");
			quanId = intent.getStringExtra("QuanID");
			content = intent.getStringExtra("content");
		} catch (Exception e) {
			payType = "HOME";
			e.printStackTrace();
		}
		if (payType == null) {
			payType = "HOME";
		}
		XuePayApplication.addActivity(this);
		setStatusBarTransparent();

		// The watcher is only started in onResume and stopped in onPause and onDestroy; here it is
		// only obtained.
		watcher = ProximityWatcher.getInstance(this);

		// initViews can already post tick messages. They run on the main looper only after
		// onCreate returns, and by then webSocket below is assigned, which showBarcode depends on.
		initViews();

		//初始化ws
		webSocketUrl = ApiConfig.getWebSocketUrl();
		// Two connection specs: a TLS spec limited to the listed versions, plus cleartext. The
		// socket URL from ApiConfig can therefore use either wss or ws.
		ConnectionSpec connectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
				.tlsVersions(TlsVersion.TLS_1_2,TlsVersion.TLS_1_1,TlsVersion.TLS_1_0)
				.allEnabledCipherSuites()
				.build();
		ConnectionSpec connectionSpec1 = new ConnectionSpec.Builder(ConnectionSpec.CLEARTEXT).build();
		// The 90-second read timeout applies to the socket while it waits for the payment result.
		OkHttpClient client = new OkHttpClient.Builder().connectionSpecs(Arrays.asList(connectionSpec,connectionSpec1))
				.readTimeout(90L, TimeUnit.SECONDS)
				.sslSocketFactory(SslSocketFactory.getSocketFactory(), SslSocketFactory.getTrustManager())
				.hostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
					}
				})
				.cookieJar(new CookieJar() {

					// In-memory cookies keyed by the exact HttpUrl: a cookie saved for one URL is
					// returned only for that same URL and disappears with this client.
					private final HashMap<HttpUrl, List<Cookie>> cookieStore = new HashMap<HttpUrl, List<Cookie>>();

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
				.build();

		Request request = new Request.Builder().url(webSocketUrl).build();
		WebSocketListener webSocketListener = new WebSocketListener(){
			@Override
			public void onOpen(WebSocket webSocket, Response response) {
				Log.e("ScanQrCodeActivity", "onOpen");
			}


			@Override
			public void onMessage(WebSocket webSocket, String text) {
				try {
					String s = URLDecoder.decode(text,"UTF-8");
					if (s.startsWith("brameza_0")){
						Intent intent = new Intent(ScanQrcodePayActivity.this, OpenDoorSucActivity.class);
						intent.putExtra("timestamp",s);
						startActivity(intent);
					}
					else {
						Intent intent = new Intent(ScanQrcodePayActivity.this, ScanPayResultActivity.class);
						intent.putExtra("PayResult",s);
						intent.putExtra("payType",payType);
						startActivity(intent);
					}
					ScanQrcodePayActivity.this.webSocket.close(1000,"over");
					finish();
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always supported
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
				Log.e("ScanQrCodeActivity", "onFailure"+ t.getMessage()
				);
				super.onFailure(webSocket, t, response);
			}
		};
		// Connects asynchronously; OkHttp queues send() calls made by showBarcode before the
		// handshake completes.
		webSocket = client.newWebSocket(request,webSocketListener);
		AnalyticsUtils.onEvent(this, "payment");
	}

	private boolean isLayoutV2() {

		//根据学校ID设置不同的试图模板
	if ("9911600".equals("9910423"))
			return true;
		return false;
	}

	/**
	 * 是否是使用卡包样式的学校，该学校的二维码页面布局和其他学校不同
	 */
	public static boolean isCardPackageSchool() {
		try {
			return "9910690".equals(SchoolProfileModel.getSchoolConfig().getSchoolId());
		} catch (JSONException e) {
			Log.e("", "error：获取是否是示例学校时异常： " + e.getMessage());
			return false;
		}
	}

	/**
	 * Binds the standard views and then decides where the first codes come from: the HOME cache
	 * together with the saved account order, cached codes when offline, or a network fetch. The
	 * card-package school is handed off entirely to initCardPackageViews.
	 */
	private void initViews(){
		if(isCardPackageSchool()) {
			try {
				initCardPackageViews();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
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
		refreshText = (TextView)findViewById(R.id.tv_refresh);
		payTypeImage = (ImageView) findViewById(R.id.iv_pay_type);
		accountLayout = (FrameLayout)findViewById(R.id.fl_qr_account);
		// The loading dialog is dismissed by handler messages 0, 1 and 3, so every fetch path ends
		// in one of those.
		loadingDialog = new LoadingDialog(ScanQrcodePayActivity.this);
		securityNoticeLayout = (LinearLayout)findViewById(R.id.ll_qr_security_notice);
		securityButton = (Button)findViewById(R.id.qr_security_button);

		barcodeImage.setOnClickListener(this);
		barcodeText.setOnClickListener(this);
		qrCodeImage.setOnClickListener(this);
		// Hides the security notice that the proximity watcher's callback makes visible.
		securityButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				securityNoticeLayout.setVisibility(View.GONE);
			}
		});

		if (isLayoutV2()){
			initIdentityCard();
		} else {
			rootLayout = (LinearLayout) findViewById(R.id.layout) ;
		try {
			// Uses the school's title colour when present; an empty or missing colour falls back
			// to the fixed default. Color.parseColor throws on a malformed value.
			ViewConfig viewconfig = SchoolProfileModel.getSchoolConfig().getViewconfig();
			if (viewconfig != null &&
					!TextUtils.isEmpty(viewconfig.getTitle_backgroundcolor())) {
				rootLayout.setBackgroundColor(Color.parseColor(viewconfig.getTitle_backgroundcolor()));
			} else {
				rootLayout.setBackgroundColor(Color.parseColor("#00558B"));
			}
		} catch(JSONException e)
		{
			e.printStackTrace();
		}


		scrollView = (ScrollView)findViewById(R.id.sv_qr_pay);
		refreshView = (RefreshableView)findViewById(R.id.refresh_root);
		refreshView.setRefreshListener(this);
		}
		////////////PULL REFRESH///////////////////////
		// 原有布局背景色覆盖模板
		String title_backgroundcolor = AppConfigManager.getInstance().config.getViewconfig().getTitle_backgroundcolor();
		if (!title_backgroundcolor.equals("")){
			topLayout.setBackgroundColor(Color.parseColor(title_backgroundcolor));
			if (!isLayoutV2()){
				scrollView.setBackgroundColor(Color.parseColor(title_backgroundcolor));
			}
		}
		else {
			if (isLayoutV2()){
				topLayout.setBackgroundColor(Color.parseColor("#19A0C5"));
			}
		}
		// English builds get fixed English titles, and Chinese builds choose between two string
		// resources.
		if (!ThemeUtils.getInstance().isChinese()) {//判断是否为英文版
			payTitleText.setText("Payment Code");
			refreshText.setText("Refresh per min,or pull to refresh");
		}else {
			if(AuthController.isFeature1Enabled()) {
				payTitleText.setText(R.string.title_paymentCode);
			} else if ("9911600".equals("9911600")) {
				payTitleText.setText(R.string.title_paymentCode);
			} else {
				payTitleText.setText(R.string.title_qrCode);
			}
		}

		backText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bankCardText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPayTypePicker();
			}
		});

		schoolCode = "9911600";
		// HOME payments start from AccountRefresher's cached codes when there are any, so a code
		// appears without waiting for the network.
		if(payType.equals("HOME") && !schoolCode.equals("9913229")) {
			List<String> resultList = AccountRefresher.getInstance().getCachedBarcodes(payType);
			if (null != resultList && resultList.size() > 0) {//如果获取的条形码数量大于零

				// Reads the cache again instead of reusing resultList, so the size is checked a
				// second time.
				barcodeList.addAll(AccountRefresher.getInstance().getCachedBarcodes(payType));
				if(barcodeList.size() == 0) {//如果条形码数量等于零
					ToastUtils.show(this, R.string.err_network_unaviliable);
					finish();
					return;
				}
				if(barcodeList.size() == maxBarcodeCount) {//如果条形码数量等于最大数量
					barcodeIndex = 1;
				}

				// "BARCODELIST" holds the account list in the order the account picker last saved
				// it, with the chosen account first. Accounts whose barcode URL is empty are
				// skipped when rebuilding payList.
				String barCodeFKM = PrefsUtils.getString("BARCODELIST");
				if (!StringUtils.isEmpty(barCodeFKM)) {
					try {
						JSONArray barCodeList = new JSONArray(barCodeFKM);
						if (payList != null) {
							payList.clear();
						}
						for (int i = 0; i < barCodeList.length(); i++) {
							JSONObject itemObj = barCodeList.getJSONObject(i);
							PayListModel itemObject = new PayListModel(itemObj);
							if (!itemObject.getBarcodeUrl().equals("")) {//获取到barcodeList中的url
								payList.add(itemObject);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// With no usable saved account, the account list is fetched from the server
					// instead.
					if (payList.isEmpty()) {
						loadPayList(payType);
						return;
					}
					// Shows the first saved account, starts a fetch, and posts a tick at once.
					// Because barcodeIndex is 0, that tick shows cached code 0 immediately, and
					// the fetch callback replaces the list and posts a fresh tick when it returns.
					bankCardText.setText(payList.get(selectedIndex).sname);
					barcodeIndex = 0;
					loadPayCode(selectedIndex, payType,quanId);
					if (getActiveHandler().hasMessages(0)) {
						getActiveHandler().removeMessages(0);
					}
					getActiveHandler().sendEmptyMessage(0);
					// Asks AccountRefresher to renew its cached HOME codes for later openings.
					AccountRefresher.getInstance().refreshBarcodes(payType);//刷新条码
				} else {
					loadPayList(payType);
				}
				return;
			} else {
				loadPayList(payType);
			}
		}

		// Offline: the cached codes are the only source. An empty cache shows a toast but leaves
		// the screen open.
		if(!NetworkUtils.isNetworkAvailable(this)) {
			barcodeList.addAll(AccountRefresher.getInstance().getCachedBarcodes(payType));//数据改变
			if(barcodeList.size() == 0) {
				ToastUtils.show(ScanQrcodePayActivity.this, R.string.err_network_unaviliable);
				return;
			}
			if(barcodeList.size() == maxBarcodeCount) {
				barcodeIndex = 1;
			}
			loadPayCode(selectedIndex, payType,quanId);
		} else {
			// Online: the dialog stays up until the account list and codes arrive or a failure
			// message is handled.
			loadingDialog.show();
			loadPayList(payType);
		}
	}

	/**
	 * Builds the card-package layout. IdentityCardBuilder reads the user profile in its
	 * constructor, and with() must come first because avatar, front, back and artsCenter load
	 * images through Glide with that context. The choice of code source then follows the same
	 * rules as initViews, except that no school code is checked and no account label is bound.
	 */
	private void initCardPackageViews() throws JSONException {
		topLayout = (RelativeLayout) findViewById(R.id.rl_top);
		backText = (TextView) findViewById(R.id.tvBack);
		payTitleText = (TextView) findViewById(R.id.payTitle);
		securityNoticeLayout = (LinearLayout)findViewById(R.id.ll_qr_security_notice);
		securityButton = (Button)findViewById(R.id.qr_security_button);
		qrBackImage = (ImageView) findViewById(R.id.img_QRBack);
		qrCodeImage = (ImageView) findViewById(R.id.img_QRCode);
		barcodeImage = (ImageView) findViewById(R.id.img_barcode);
		barcodeText = (TextView) findViewById(R.id.tv_barcode);
		refreshText = (TextView)findViewById(R.id.tv_refresh);

		loadingDialog = new LoadingDialog(ScanQrcodePayActivity.this);
		payTitleText.setText(R.string.title_card_package_for_ynysxy);
		IdentityCardBuilder identityCardBuilder = new IdentityCardBuilder();
		identityCardBuilder
				.with(getApplicationContext())
				.avatar((ImageView) findViewById(R.id.img_avatar)) // 设置头像
				.ownerInfo((TextView) findViewById(R.id.owner_name), // 设置姓名
					(TextView) findViewById(R.id.owner_identity_number), // 设置学号或工号
					(TextView) findViewById(R.id.owner_department_or_college)) // 设置学院或部门名称
				.identity((TextView) findViewById(R.id.owner_identity_cn), // 设置身份类别
					(TextView) findViewById(R.id.owner_identity_en))
				.front((ImageView) findViewById(R.id.img_school_word_arts), // 设置正面学校字样
					(ImageView) findViewById(R.id.img_school_badge),  // 设置正面校徽
					(ImageView) findViewById(R.id.img_school_banner), // 设置正面横幅
					(ConstraintLayout) findViewById(R.id.cl_front) // 设置正面整体
				).back((ImageView) findViewById(R.id.img_school_badge_back),  // 设置背面校徽
					(ImageView) findViewById(R.id.img_school_banner_back), // 设置背面横幅
					(ConstraintLayout) findViewById(R.id.cl_back) // 设置背面整体
				).textColor((TextView) findViewById(R.id.owner_name),
					(TextView) findViewById(R.id.owner_identity_number),
					(TextView) findViewById(R.id.owner_department_or_college)
				).artsCenter((ImageView) findViewById(R.id.img_arts_center));

		barcodeImage.setOnClickListener(this);
		barcodeText.setOnClickListener(this);
		qrCodeImage.setOnClickListener(this);
		refreshView = (RefreshableView) findViewById(R.id.refresh_root);
		refreshView.setRefreshListener(this);
		securityButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				securityNoticeLayout.setVisibility(View.GONE);
			}
		});

		// 原有布局背景色覆盖模板
		String title_backgroundcolor = AppConfigManager.getInstance().config.getViewconfig().getTitle_backgroundcolor();
		if (!title_backgroundcolor.equals("")) {
			topLayout.setBackgroundColor(Color.parseColor(title_backgroundcolor));
		}

		backText.setOnClickListener(view -> { finish(); });

		// Same cache-first HOME path as initViews, without the account label, because this layout
		// has no bankCardText.
		if (payType.equals("HOME")) {
			List<String> resultList = AccountRefresher.getInstance().getCachedBarcodes(payType);
			if (null != resultList && resultList.size() > 0) {//如果获取的条形码数量大于零

				barcodeList.addAll(AccountRefresher.getInstance().getCachedBarcodes(payType));
				if(barcodeList.size() == 0) {//如果条形码数量等于零
					ToastUtils.show(this, R.string.err_network_unaviliable);
					finish();
					return;
				}
				if(barcodeList.size() == maxBarcodeCount) {//如果条形码数量等于最大数量
					barcodeIndex = 1;
				}

				String barCodeFKM = PrefsUtils.getString("BARCODELIST");
				if (!StringUtils.isEmpty(barCodeFKM)) {
					try {
						JSONArray barCodeList = new JSONArray(barCodeFKM);
						if (payList != null) {
							payList.clear();
						}
						for (int i = 0; i < barCodeList.length(); i++) {
							JSONObject itemObj = barCodeList.getJSONObject(i);
							PayListModel itemObject = new PayListModel(itemObj);
							if (!itemObject.getBarcodeUrl().equals("")) {//获取到barcodeList中的url
								payList.add(itemObject);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (payList.isEmpty()) {
						loadPayList(payType);
						return;
					}
					barcodeIndex = 0;
					loadPayCode(selectedIndex, payType,quanId);
					if (getActiveHandler().hasMessages(0)) {
						getActiveHandler().removeMessages(0);
					}
					getActiveHandler().sendEmptyMessage(0);
					AccountRefresher.getInstance().refreshBarcodes(payType);//刷新条码
				} else {
					loadPayList(payType);
				}
				return;
			} else {
				loadPayList(payType);
			}
		}

		if(!NetworkUtils.isNetworkAvailable(this)) {
			barcodeList.addAll(AccountRefresher.getInstance().getCachedBarcodes(payType));//数据改变
			if(barcodeList.size() == 0) {
				ToastUtils.show(ScanQrcodePayActivity.this, R.string.err_network_unaviliable);
				return;
			}
			if(barcodeList.size() == maxBarcodeCount) {
				barcodeIndex = 1;
			}
			loadPayCode(selectedIndex, payType,quanId);
		} else {
			loadingDialog.show();
			loadPayList(payType);
		}
	}


	/**
	 * 初始化启用新模板的控件
	 */
	private void initIdentityCard(){
		backgroundImage = (ImageView) findViewById(R.id.ocu_scan_qrcode_bg);
		userImage = (ImageView) findViewById(R.id.iv_scan_qrcode_user_image);//用户头像
		nameText = (TextView) findViewById(R.id.tv_scan_qrcode_name);//个人信息
		jobNumberText = (TextView) findViewById(R.id.tv_scan_qrcode_gonghao);
		collegeText = (TextView) findViewById(R.id.tv_scan_qrcode_xueyuan);
		logoImage = (ImageView) findViewById(R.id.ouc_scanqr_logo);
		swipeLayout = (SwipeToLoadLayout) findViewById(R.id.swipeToLoadLayout);
		changeSkinImage = (ImageView) findViewById(R.id.iv_changeSkin);
		refreshHeader = (SwipeRefreshHeaderLayout) findViewById(R.id.swipe_refresh_header);
		changeSkinImage.setVisibility(View.VISIBLE);
		identifyText = (TextView)findViewById(R.id.tv_person_identify);


		swipeLayout.setOnRefreshListener(this);

		AuthModel.SeasBean bean = AuthController.getSeasBean();
		if (bean == null ) {
			seaList = null;
		} else {
			seaList = bean.getSeas();
		}

		if (seaList != null && seaList.size()>0) {


			String sea_title = AuthController.getSeaName();
			String pUrl = "";
			if (!TextUtils.isEmpty(sea_title)){

				// Keeps the last sea whose title matches the saved name; without a match pUrl
				// stays empty and the first sea is used.
				for (AuthModel.Sea sea: seaList){
					if (!TextUtils.isEmpty(sea.getTitle()) && sea.getTitle().equals(sea_title)){

						pUrl = sea.getPUrl();
					}
				}

			}

			if (TextUtils.isEmpty(pUrl)){
				pUrl = seaList.get(0).getPUrl();
			}



			Glide.with(this).load(ApiConfig.getBaseUrl() + pUrl)
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.into(backgroundImage);

			Glide.with(this).load(ApiConfig.getBaseUrl() + seaList.get(0).getLUrl())
					.into(logoImage);
			Log.e("ScanQrcodePayActivity", "seasBean=" +bean);

			boolean change_background = false;
			if (seaList.size() > 1){
				change_background = true;
			} else {
				change_background = false;
			}

			// An empty param1 on the first sea selects the personal-profile display; any value
			// hides the personal fields.
			boolean isPortelet = TextUtils.isEmpty(seaList.get(0).getParam1());
			if (change_background){
				changeSkinImage.setVisibility(View.VISIBLE);
				changeSkinImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showSkinPicker();
					}
				});
			} else {
				changeSkinImage.setVisibility(View.INVISIBLE);
			}

			if (isPortelet){
				UserMe userMe = UserMe.load();
				String ua = PrefsUtils.getString("AvaUrl");
				Log.e("ScanQrcodePayActivity", "userMe=" + userMe + ", avaUrl=" + ua);
				int default_avatar = R.drawable.avatar_man;
				if (userMe != null){
					nameText.setText(userMe.getUserName());
					jobNumberText.setText("工号："+ userMe.getUserSno());
					collegeText.setText("单位："+ userMe.getDepartmentName());

					String gender = userMe.getGender();
					// Any gender other than "1", null included, gives the woman placeholder.
					if (gender == null || !gender.equals("1")){
						default_avatar = R.drawable.avatar_woman;
					}

				}
				Log.e("ScanQrcodePayActivity", "avaUrl=" + ua);
				// A stored "AvaUrl" is decrypted to bytes and decoded directly; BitmapFactory
				// yields null for bytes it cannot decode, which clears the image.
				if(!StringUtils.isEmpty(ua)) {
					byte[] bytes = EncryptUtils.decryptToBytes(ua);
					userImage.setImageBitmap(decodeBitmap(bytes));

				} else {
					if (userMe != null){
						// Without a stored avatar the placeholder below is shown at once, and this
						// asynchronous load replaces it when the callback returns.
						AccountManager.getInstance().loadAvatar(userMe.getUserSno(), new ResponseCallback() {
							@Override
							public void onResult(int requestId, int resultCode, Object response) {
								byte[] bytes = EncryptUtils.decryptToBytes((String) response);
								userImage.setImageBitmap(decodeBitmap(bytes));
							}
						});
					}

					userImage.setImageDrawable( getResources().getDrawable(default_avatar));

				}
				identifyText.setText("");
			} else {
				nameText.setText("");
				jobNumberText.setText("");
				collegeText.setText("");
				userImage.setVisibility(View.INVISIBLE);
				String param2 = seaList.get(0).getParam2();
				identifyText.setText(param2 == null? "": param2);

			}

		} else {
			Log.e("ScanQrcodePayActivity", "seasBean= null!");
		}

	}

	/**
	 * Returns null when the bytes are not a decodable image.
	 */
	private Bitmap decodeBitmap(byte[] bytes) {
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * Removes pending ticks and messages 1 and 2 from the active handler so they do not fire after
	 * destruction. It then closes the socket with normal code 1000 and releases the dialogs and
	 * the proximity watcher.
	 */
	@Override
	public void onDestroy() {
		if (getActiveHandler().hasMessages(0)) {
			getActiveHandler().removeMessages(0);
		}
		if (getActiveHandler().hasMessages(1)) {
			getActiveHandler().removeMessages(1);
		}
		if (getActiveHandler().hasMessages(2)) {
			getActiveHandler().removeMessages(2);
		}
		disconnectAll();
		webSocket.close(1000, "over");
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (pickerDialog != null) {
			pickerDialog.dismiss();
		}

		stopListening();
		super.onDestroy();
	}
	
	/**
	 * Written by fetch callbacks just before they post message 3 or a 5000x code, and read by the
	 * handler for the toast.
	 */
	public String errorMessage;
	/**
	 * Fetches codes for payList[index]. Offline, HOME replays cached codes with a tick and other
	 * types only show a toast. On success the list is replaced, barcodeIndex is reset and a tick
	 * is posted; each failure code maps to the handler message of the same number, with 2 mapping
	 * to 3 and unknown codes to 1.
	 */
	private void loadPayCode(final int index, final String payType,String quanID){
		if (payType.equals("HOME")) {
			//没有网络时显示已缓存的条码
			if(!NetworkUtils.isNetworkAvailable(this)) {
				if(barcodeList.size() > 0) {
					if(getActiveHandler().hasMessages(0)) {
						getActiveHandler().removeMessages(0);
					}
					getActiveHandler().sendEmptyMessage(0);
				} else {//没有条码时直接提醒网络不可用
					ToastUtils.show(ScanQrcodePayActivity.this, R.string.err_network_unaviliable);
				}
				return;
			}
		} else {

			if(!NetworkUtils.isNetworkAvailable(this)) {
				ToastUtils.show(ScanQrcodePayActivity.this, R.string.err_network_unaviliable);
				return;
			}
		}



		// With an empty account list there is no account to request codes for, so nothing is
		// fetched.
		if(payList != null && payList.size() <= 0) {
			return;
		}


		AccountRefresher.getInstance().loadBarcodes(quanID,payList.get(index).getValue(), payList.get(index).getBarcodeUrl(), payType, index, new ResponseCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(int requestId, int resultCode, Object response) {
				if (requestId == 0) {
					if (resultCode == 0) {

						// "EXPIRES" is a count of seconds; a non-numeric value makes
						// Integer.valueOf throw.
						if (!StringUtils.isEmpty(PrefsUtils.getString("EXPIRES"))) {
							refreshInterval = Integer.valueOf(PrefsUtils.getString("EXPIRES")) * 1000;
						}
						barcodeList.clear();
						barcodeList.addAll((List<String>)response);
						// Resetting to 0 makes the next tick show the first new code rather than
						// refetching at once.
						barcodeIndex = 0;
						if(getActiveHandler().hasMessages(0)) {
							getActiveHandler().removeMessages(0);
						}
						getActiveHandler().sendEmptyMessage(0);
					} else  {
						if(resultCode == 2) {
							errorMessage = response.toString();
							getActiveHandler().sendEmptyMessage(3);
						} else if (resultCode == 50004) {
							errorMessage = response.toString();
							getActiveHandler().sendEmptyMessage(50004);
						} else if (resultCode == 50003) {
							errorMessage = response.toString();
							getActiveHandler().sendEmptyMessage(50003);
						} else if (resultCode == 50002) {
							errorMessage = response.toString();
							getActiveHandler().sendEmptyMessage(50002);
						} else if (resultCode == 50001) {
							errorMessage = response.toString();
							getActiveHandler().sendEmptyMessage(50001);
						} else {
							getActiveHandler().sendEmptyMessage(1);
						}
					}

				}
			}
		});
	}

	
	/**
	 * Shared by the account picker and the skin picker; onDestroy dismisses whichever was opened
	 * last.
	 */
	ListPickerDialog pickerDialog = null;
	/**
	 * Shows the accounts in a bottom sheet as wide as the screen. An empty account list posts
	 * message 1, which closes the activity.
	 */
	private void showPayTypePicker() {
		if(payList == null || payList.size() == 0) {
			getActiveHandler().sendEmptyMessage(1);
			return ;
		}
		List<PickerItem> pickerList = new ArrayList<PickerItem>();
		for(int i=0; i<payList.size(); i++) {
			pickerList.add(new PickerItem(payList.get(i).sname, i == selectedIndex));
		}
		pickerDialog = new ListPickerDialog(this, R.style.Theme_Light_Dialog, pickerList);
		Window dialogWindow = pickerDialog.getWindow();
		Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值

		// Display.getWidth gives the full display width, so the dialog spans the screen.
		p.width = d.getWidth(); // 宽度设置为屏幕
		dialogWindow.setAttributes(p);
		dialogWindow.setGravity(Gravity.BOTTOM);
		if (ThemeUtils.getInstance().isChinese()) {
			pickerDialog.setTitle(R.string.pay_type_choice);
		} else {
			pickerDialog.setTitleText("Select Account");
		}
		pickerDialog.setCancelable(true);
		pickerDialog.setCanceledOnTouchOutside(true);
		pickerDialog.show();
		// Picking the account already shown does nothing. A new pick updates the label, fetches
		// that account's codes and, when online, saves the list with the new account first.
		pickerDialog.setDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				int index = pickerDialog.getSelectedIndex();
				if(selectedIndex == index) {
					return;
				}
				selectedIndex = index;
				getActiveHandler().sendEmptyMessage(2);
				loadPayCode(selectedIndex, payType,quanId);
				/**
				 * 有网络时将选中的账号调至第一位，以下是更改序列的逻辑
				 */
				if(NetworkUtils.isNetworkAvailable(ScanQrcodePayActivity.this)){
					// Example: payList [A, B, C] with selectedIndex 2 is saved as [C, A, B]. In
					// memory payList and selectedIndex stay unchanged. On the next opening
					// initViews reads this order with selectedIndex 0, so C is shown.
					List<PayListModel> payListTag = new ArrayList<PayListModel>();
					payListTag.add(payList.get(selectedIndex));//第一个放已经选中的
					for (int i = 0; i < payList.size(); i++) {
						if (i != selectedIndex) {
							payListTag.add(payList.get(i));//将其他的放到payListTag中
						}
					}

					JSONArray barCodeFKM = new JSONArray();
					/**
					 * 将排列后的序列存入缓存中，在客户更换账号进入后，再次选择刷卡码记录是上次的记录
					 */
					for(PayListModel list  : payListTag){
						// Only these six fields are saved; the list is rebuilt from them into
						// PayListModel the next time initViews reads "BARCODELIST".
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("NAME", list.name);
							jsonObject.put("SNAME", list.sname);
							jsonObject.put("ID", list.id);
							jsonObject.put("ACCOUNT", list.account);
							jsonObject.put("VALUE", list.value);
							jsonObject.put("PARAM5", list.param5);
							barCodeFKM.put(jsonObject);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					PrefsUtils.putString("BARCODELIST", barCodeFKM.toString());
				}
			}
		});
	}

	/**
	 * Skins from AuthController; set to null when no seas bean exists, and both users of the list
	 * check for that.
	 */
	private List<AuthModel.Sea> seaList = new ArrayList<AuthModel.Sea>();

	/**
	 * Lists every sea title, preselects the saved sea (or 0), and on dismiss saves the chosen
	 * title and loads that sea's background image.
	 */
	private void showSkinPicker() {
		if (seaList == null || seaList.size() == 0) {

			return;
		}
		List<PickerItem> pickerList = new ArrayList<PickerItem>();
		int skinIndex = 0;
		for (int i = 0; i < seaList.size(); i++) {

			pickerList.add(new PickerItem(seaList.get(i).getTitle()));
		}
		pickerDialog = new ListPickerDialog(this, R.style.Theme_Light_Dialog, pickerList);
		Window dialogWindow = pickerDialog.getWindow();
		Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值

		p.width = d.getWidth(); // 宽度设置为屏幕
		dialogWindow.setAttributes(p);
		dialogWindow.setGravity(Gravity.BOTTOM);

		if (ThemeUtils.getInstance().isChinese()) {
			pickerDialog.setTitleText(getString(R.string.skin_type_choice));
		} else {
			pickerDialog.setTitleText("Select Skin");
		}
			if (ThemeUtils.getInstance().isChinese()) {
				pickerDialog.setSubtitle(R.string.dialog_skin_choice);
		} else {
				pickerDialog.setSubtitle(R.string.dialog_skin_choice);
		}
		pickerDialog.setCancelable(true);
		pickerDialog.setCanceledOnTouchOutside(true);
		String sea_title = AuthController.getSeaName();
		if (!TextUtils.isEmpty(sea_title)){

			for (AuthModel.Sea sea: seaList){
				if (!TextUtils.isEmpty(sea.getTitle()) && sea.getTitle().equals(sea_title)){
					// indexOf returns the first element equal to this sea, which is the same entry
					// unless the list contains equal duplicates.
					skinIndex = seaList.indexOf(sea);
				}
			}

		}
		pickerDialog.setSelectedIndex(skinIndex);
		pickerDialog.show();

		pickerDialog.setDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				String skinName = pickerDialog.getSelectedTitle();
				for (AuthModel.Sea sea : seaList) {
					if(!TextUtils.isEmpty(skinName)){
						if (skinName.equals(sea.getTitle())){
							AuthController.setSeaName(sea.getTitle());

							String pUrl = sea.getPUrl();
							Glide.with(ScanQrcodePayActivity.this).load(ApiConfig.getBaseUrl() + pUrl)
									.into(backgroundImage);
						}
					}
				}

			}
		});
	}
	/**
	 * Sends each shown code, wrapped in parentheses, over the WebSocket before drawing it as a QR
	 * code, as formatted text and as a barcode. This lets the server tie a later result message to
	 * this screen.
	 */
	private void showBarcode(String code) {
		showCount++;
		webSocket.send("(" + code  +")");
		qrCodeImage.setImageBitmap(BarcodeUtils.createQrCode(code, 0));
		barcodeText.setText(StringUtils.format(StringUtils.normalize(code)));
		barcodeImage.setImageBitmap(BarcodeUtils.createBarcode(code));
	}

	private List<PayListModel> payList = new ArrayList<PayListModel>();

	/**
	 * Loads the account list. On success it resets selectedIndex to 0 and updates the label; for
	 * HOME it reads the codes from the "loadBarCodeFKM" preference instead of fetching them, and
	 * for other types it calls loadPayCode. On failure, code 2 carries a Gson JsonObject with
	 * "errmsg", code 1 carries a message, and anything else is a generic failure.
	 */
	private void loadPayList(final String payType){
		AccountRefresher.getInstance().loadPayList(payType, new ResponseCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(int requestId, int resultCode, Object response) {
				if (resultCode == 0) {
					payList = (List<PayListModel>)response;
					selectedIndex = 0;
					getActiveHandler().sendEmptyMessage(2);
					if(payType.equals("HOME")) {
						barcodeList.clear();
						String allCodes = null;
						if(payType.equals("HOME")) {
							allCodes = PrefsUtils.getString("loadBarCodeFKM");
						} else {
							allCodes = PrefsUtils.getString("loadBarCode");
						}
						if(allCodes != null && !allCodes.equals("")) {
							try {
								JSONObject result = new JSONObject(allCodes);
								JSONArray codes = null;
								// Accepts the array under either key spelling; if neither key is
								// present the list stays empty and the next tick closes the
								// screen.
								if(result.has("BARCODE")) {
									codes=result.getJSONArray("BARCODE");
								} else if(result.has("BARCOE")) {
									codes=result.getJSONArray("BARCOE");
								}
								
								if(codes != null) {
									for(int i=0; i<codes.length(); i++) {
										barcodeList.add(codes.getString(i));
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						barcodeIndex = 0;
						if(getActiveHandler().hasMessages(0)) {
							getActiveHandler().removeMessages(0);
						}
						// Posts a tick even when no codes were parsed; the tick then finds an
						// empty list and finishes with an error.
						getActiveHandler().sendEmptyMessage(0);
					} else {
						loadPayCode(selectedIndex, payType,quanId);
					}
				} else {
					if (resultCode == 2) {
						JsonObject obj = (JsonObject) response;
						errorMessage = obj.get("errmsg").getAsString();
						getActiveHandler().sendEmptyMessage(3);
					} else if (resultCode == 1) {
						errorMessage = response.toString();
						getActiveHandler().sendEmptyMessage(3);
					} else {
						getActiveHandler().sendEmptyMessage(1);
					}
				}
			}
		});
	}
	
	/**
	 * Pull-to-refresh: refetches the account list when it is empty, except for coupons. It always
	 * calls loadPayCode as well, which returns early while payList is still empty.
	 */
	@Override
	public void onRefresh(RefreshableView view) {
		if(!payType.equals("COUPON")) {
			if(payList == null || payList.size() == 0) {
				loadingDialog.show();
				loadPayList(payType);
			}
		}
		loadPayCode(selectedIndex, payType, quanId);
	}

	public void setStatusBarTransparent() {
		// A value of 255 is passed through to StatusBarUtils.setTransparent.
		StatusBarUtils.setTransparent(this, 255);

	}


	/**
	 * The QR image opens QrCodeActivity with the shared-element name "profile" and type 1. The
	 * barcode image and its text both open BarCodeActivity with type 2 and a fade. All three pass
	 * the last shown code.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_QRCode:
				Intent it = new Intent(ScanQrcodePayActivity.this, QrCodeActivity.class);
				it.putExtra("code_num",codeNum);
				it.putExtra("type",1);
				Bundle bl = ActivityOptionsCompat.makeSceneTransitionAnimation(ScanQrcodePayActivity.this, qrCodeImage, "profile").toBundle();
				ActivityCompat.startActivity(ScanQrcodePayActivity.this, it, bl);
				break;

			case R.id.img_barcode:
				Intent it2 = new Intent(ScanQrcodePayActivity.this, BarCodeActivity.class);
				it2.putExtra("code_num",codeNum);
				it2.putExtra("type",2);
				startActivity(it2);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
				break;
			case R.id.tv_barcode:
				Intent it3 = new Intent(ScanQrcodePayActivity.this, BarCodeActivity.class);
				it3.putExtra("code_num",codeNum);
				it3.putExtra("type",2);
				startActivity(it3);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The proximity watcher runs only while this screen is in the foreground.
		startListening();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopListening();
	}

	private void startListening() {
		if (!isListening && watcher != null) {
			// A fresh callback is set on every start, so the shared watcher instance reports to
			// the activity that resumed last.
			watcher.setWatcherCallback(new ProximityWatcher.WatcherCallback() {
				@Override
				public void onProximity(String eventName) {
					securityNoticeLayout.setVisibility(View.VISIBLE);
				}
			});
			watcher.startWatching();
			isListening = true;
		}
	}

	private void stopListening() {
		if (isListening && watcher != null) {
			watcher.stopWatching();
			isListening = false;
		}
	}

	@Override
	public void onRefresh() {
		swipeLayout.setRefreshing(false);
		if(!payType.equals("COUPON")) {
			if(payList == null || payList.size() == 0) {
				loadingDialog.show();
				loadPayList(payType);
			}
		}
		loadPayCode(selectedIndex, payType, quanId);
	}

	/**
	 * Fluent helper for the card-package layout. The constructor reads the user profile and picks
	 * colours, drawables and identity text by class code. Each method then applies part of that
	 * data to the views passed in and returns the builder, and with(context) must be called before
	 * the methods that load images.
	 */
	public static final class IdentityCardBuilder {
		protected Context context;

		private String avatarUrl;
		private String userName;
		private String userSno;
		private String departmentName;
		private String gender;

		private String frontBgColor;
		private int frontBadgeRes;
		private int frontBannerRes;
		private int frontArtsRes;
		private int frontTextColor;
		private String identityCnText;
		private String identityEnText;

		private String backBgColor;
		private int backBadgeRes;
		private int backBannerRes;
		private int backArtsRes;
		private int backTextColor;

		private int avatarPlaceholder;

		public IdentityCardBuilder() {
			initCardData();
		}

		private void initCardData() {
			UserMe userMe = UserMe.load();
			String ua = PrefsUtils.getString("AvaUrl");
			Log.e("ScanQrcodePayActivity", "userMe=" + userMe + ", avaUrl=" + ua);

			this.userName = userMe == null ? "" : userMe.getUserName();
			this.userSno = userMe == null ? "" : userMe.getUserSno();
			this.departmentName = userMe == null ? "" : userMe.getDepartmentName();

			this.gender = userMe == null ? "" : userMe.getGender();

			// Gender "1" picks the man placeholder; anything else, including a missing profile's
			// "", picks the woman one.
			avatarPlaceholder = "1".equals(gender) ? R.drawable.avatar_man : R.drawable.avatar_woman;
			this.avatarUrl = PrefsUtils.getString("AvaUrl");
			if(userMe != null) {
				// Class codes "1", "2" and "3" each select a front and back colour scheme with
				// matching identity text; any other code uses the unknown-identity scheme. With no
				// profile the colour strings stay null and the int colours stay 0.
				switch (userMe.getClasscode()) {
					case "1": // 学生卡
						this.frontBgColor = "#ff000000";
						this.frontBadgeRes = R.drawable.ynysxy_school_badge01;
						this.frontBannerRes = R.drawable.ynysxy_school_banner02;
						this.frontTextColor = Color.parseColor("#ffffffff");
						this.frontArtsRes = R.drawable.ynysxy_arts02;
						this.identityCnText = "学      生      卡";
						this.identityEnText = "Student   card";
						this.backBgColor = "#fccb00";
						this.backBadgeRes = R.drawable.ynysxy_school_badge02;
						this.backBannerRes = R.drawable.ynysxy_school_banner01;
						this.backArtsRes = R.drawable.ynysxy_arts_b;
						this.backTextColor = Color.parseColor("#ff000000");
						break;
					case "2": // 教师卡
						this.frontBgColor = "#fccb00";
						this.frontBadgeRes = R.drawable.ynysxy_school_badge02;
						this.frontBannerRes = R.drawable.ynysxy_school_banner01;
						this.frontTextColor = Color.parseColor("#ff000000");
						this.frontArtsRes = R.drawable.ynysxy_arts01;
						this.identityCnText = "教      师      卡";
						this.identityEnText = "teacher   card";
						this.backBgColor = "#ff000000";
						this.backBadgeRes = R.drawable.ynysxy_school_badge01;
						this.backBannerRes = R.drawable.ynysxy_school_banner02;
						this.backArtsRes = R.drawable.ynysxy_arts_y;
						this.backTextColor = Color.parseColor("#ffffff");
						break;
					case "3": // 临时卡
						this.frontBgColor = "#550a0e";
						this.frontBadgeRes = R.drawable.ynysxy_school_badge01;
						this.frontBannerRes = R.drawable.ynysxy_school_banner02;
						this.frontTextColor = Color.parseColor("#ffffffff");
						this.frontArtsRes = R.drawable.ynysxy_arts01;
						this.identityCnText = "临      时      卡";
						this.identityEnText = "Student   card";
						this.backBgColor = "#550a0e";
						this.backBadgeRes = R.drawable.ynysxy_school_badge01;
						this.backBannerRes = R.drawable.ynysxy_school_banner02;
						this.backArtsRes = R.drawable.ynysxy_arts_r;
						this.backTextColor = Color.parseColor("#ffffff");
						break;
					default: // 未知身份
						this.frontBgColor = "#ff000000";
						this.frontBadgeRes = R.drawable.ynysxy_school_badge01;
						this.frontBannerRes = R.drawable.ynysxy_school_banner02;
						this.frontTextColor = Color.parseColor("#ffffffff");
						this.frontArtsRes = R.drawable.ynysxy_arts02;
						this.identityCnText = "未知身份类别";
						this.identityEnText = "Unknown Identity";
						this.backBgColor = "#fccb00";
						this.backBadgeRes = R.drawable.ynysxy_school_badge02;
						this.backBannerRes = R.drawable.ynysxy_school_banner01;
						this.backArtsRes = R.drawable.ynysxy_arts_b;
						this.backTextColor = Color.parseColor("#ff000000");
						break;
				}
			}
		}

		public IdentityCardBuilder with(Context context) {
			this.context = context;
			return  this;
		}

		public IdentityCardBuilder avatar(ImageView imageView) {
			// The stored "AvaUrl" value is decrypted to image bytes, and Glide decodes them as a
			// bitmap, showing the gender placeholder until it is ready.
			byte[] bytes = EncryptUtils.decryptToBytes(this.avatarUrl);
			Glide.with(this.context)
					.load(bytes)
					.asBitmap()
					.placeholder(this.avatarPlaceholder)
					.into(imageView);
			return this;
		}

		public IdentityCardBuilder ownerInfo(TextView userNameTextView, TextView userSnoTextView, TextView departmentNameTextView) {
			userNameTextView.setText(this.userName);
			userNameTextView.setTextColor(this.frontTextColor);

			userSnoTextView.setText(this.userSno);
			userSnoTextView.setTextColor(this.frontTextColor);

			departmentNameTextView.setText(this.departmentName);
			departmentNameTextView.setTextColor(this.frontTextColor);
			return this;
		}

		/**
		 * The identity labels use the back text colour, not the front one.
		 */
		public IdentityCardBuilder identity(TextView identityCn, TextView identityEn) {
			identityCn.setText(this.identityCnText);
			identityEn.setText(this.identityEnText);
			identityCn.setTextColor(this.backTextColor);
			identityEn.setTextColor(this.backTextColor);
			return this;
		}

		public IdentityCardBuilder front(ImageView arts, ImageView badge, ImageView banner, ConstraintLayout background) {
			background.setBackgroundColor(Color.parseColor(this.frontBgColor));
			Glide.with(this.context).load(this.frontBadgeRes).into(badge);
			Glide.with(this.context).load(this.frontBannerRes).into(banner);
			Glide.with(this.context).load(this.frontArtsRes).into(arts);
			return this;
		}

		public IdentityCardBuilder back(ImageView badge, ImageView banner, ConstraintLayout background) {
			background.setBackgroundColor(Color.parseColor(this.backBgColor));
			Glide.with(this.context).load(this.backBadgeRes).into(badge);
			Glide.with(this.context).load(this.backBannerRes).into(banner);
			return this;
		}

		/**
		 * Applies the front text colour to every view given; in initCardPackageViews these are the
		 * same three views ownerInfo already coloured.
		 */
		public IdentityCardBuilder textColor(TextView... fontColorMustChangedTextView) {
			for (TextView textView : fontColorMustChangedTextView) {
				textView.setTextColor(this.frontTextColor);
			}
			return this;
		}

		/**
		 * Loads the back arts drawable chosen in the constructor into the centre image.
		 */
		public IdentityCardBuilder artsCenter(ImageView imageView) {
			Glide.with(this.context).load(this.backArtsRes).into(imageView);
			return this;
		}
	}

}
