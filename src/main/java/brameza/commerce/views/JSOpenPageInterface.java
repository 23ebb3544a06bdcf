/*
 * Bridges JavaScript in a hosted WebView to native features: page navigation, clipboard, sharing,
 * key-value storage, QR scanning, text-to-speech and several payment SDK launches. Pages call the
 * @JavascriptInterface methods with strings that are often encrypted. These strings are then split
 * on "||", "|" or "&" into positional fields, so each method's field order is a contract with the
 * page. Work that needs a delay or the constructing thread, such as the page screenshot, goes
 * through mHandler. Speech state (tts, voiceText, the queue and isBroadcasting) is shared between
 * the bridge methods and the engine callbacks. Payment texts and account changes leave through the
 * EventBus events defined at the bottom.
 */
package brameza.commerce.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.example.caller.BankABCCaller;
import com.icbc.paysdk.AliPayAPI;
import com.icbc.paysdk.WXPayAPI;
import com.icbc.paysdk.model.UnionPayReq;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SynthesizerPlayer;
import com.iflytek.speech.SynthesizerPlayerListener;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
import com.brameza.xuepay.cordova.MyCordovaWebViewActivity;
import com.brameza.xuepay.ui.activity.ICBCPayActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.unionpay.UPPayAssistEx;

import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;

import org.greenrobot.eventbus.EventBus;

import app.log.AppLogger;
import brameza.commerce.R;
import brameza.commerce.api.ApiConfig;
import brameza.commerce.net.AccountManager;
import brameza.commerce.net.AccountRefresher;
import brameza.commerce.net.LoginController;
import brameza.commerce.utils.AvatarSaver;
import brameza.commerce.utils.CryptoUtils;
import brameza.commerce.utils.PermissionUtil;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.utils.StringUtils;
import brameza.commerce.utils.ToastUtils;
import brameza.commerce.wxapi.WXPayEntryActivity;
import brameza.karics.library.zxing.android.CaptureActivity;

/**
 * Html5页面中的js, 直接 调用 此类的 openPage 方法， 可以跳转到webview页面
 */
public class JSOpenPageInterface implements TextToSpeech.OnInitListener, SynthesizerPlayerListener {
	public static final String FUNC_PTR = "AndroidFunc";
	/**
	 * The engine in use. GetVoiceText replaces it on every call, and the utterance listener sets
	 * it to null once speech ends or fails.
	 */
	TextToSpeech tts;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// Replaces the whole queue with this one text and forwards it as what 2 with
					// "0", so playback restarts even if a text is already playing.
					String strvoice = (String) msg.obj;
					listStrToSpeak.clear();
					listStrToSpeak.add(strvoice);
					Message msg_1 = new Message();
					msg_1.what = 2;
					msg_1.obj = "0";
					mHandler.sendMessage(msg_1);
					break;
				// Forwards as a non-clearing start, which only begins playback when nothing is
				// playing.
				case 1:
					Message msg_2 = new Message();
					msg_2.what = 2;
					msg_2.obj = "1";
					mHandler.sendMessage(msg_2);
					break;
				// msg.obj must be the string "0" or "1"; any other value does nothing.
				case 2:
					if(msg.obj.equals("0"))
					{
						startVoiceBroadcast(true);
					}
					else if(msg.obj.equals("1"))
					{
						startVoiceBroadcast(false);
					}
					break;
				case 3:
					// With the one-argument constructor webView stays null, so a screenshot
					// request ends in this toast.
					if(webView == null)
					{
						ToastUtils.show(context, R.string.err_unauthed);
						return;
					}
					View cv = webView;
					// Building the drawing cache captures the view's current rendering as the
					// bitmap returned next, which can be null, for example for a view of zero
					// size.
					cv.setDrawingCacheEnabled(true);
					cv.buildDrawingCache();
					Bitmap bitmap = cv.getDrawingCache();
					if (bitmap != null) {
						System.out.println("bitmapgot!");
						try {
							// The PNG goes to a fixed path and overwrites the previous capture.
							// Any failure is only printed.
							FileOutputStream out = new FileOutputStream(
									"/sdcard/pagesave.png");
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.close();
							System.out.println("file: " + "/sdcard/pagesave.png");
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						System.out.println("bitmapis NULL!");
					}
					break;
			}
		}

    };
	/**
	 * Text handed from GetVoiceText to onInit, which speaks it once the engine is ready.
	 */
	String voiceText = null;
	/**
	 * Used for starting activities, toasts, system services and SDK calls. openABCPay also
	 * finishes it.
	 */
	private Activity context;
	/** 语音合成对象 */
    private SynthesizerPlayer player = null;
    /** 存储待朗读的字符串 */
    private List<String> listStrToSpeak = new ArrayList<String>();
    private WebView webView;
	/**
	 * True from the moment a queued text is handed to the player until onEnd. It keeps a second
	 * text from starting while one is playing.
	 */
	private boolean isBroadcasting = false; // 是否正在播放
 	/**
 	 * Prefixed to every key of saveValues and readValues, so page keys live in their own namespace
 	 * of the preferences.
 	 */
 	private String TEM_VAL = "tem_web_value";
 	
	/**
	 * Leaves webView null, so screenshots fail with a toast.
	 */
	public JSOpenPageInterface(Activity context) {
		this.context = context;
	}

	public JSOpenPageInterface(Activity context,WebView webView){
		this.context = context;
		this.webView = webView;
	}


	/**
	 * 打开页面
	 *
	 * @param urlextra
	 */
	@JavascriptInterface
	public void openPage(String urlextra) {
		// If decryption throws, url stays empty, split yields a single element and reading a[1]
		// throws, so a valid payload needs at least one "||".
		String url = "";
		try {
			url = CryptoUtils.decrypt(urlextra);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// "||" is swapped for one character before splitting, so the split regex needs no
		// escaping. Example: "list.html?sMenuName=Bills||1||1||#3366ff" gives a =
		// ["list.html?sMenuName=Bills", "1", "1", "#3366ff"]. split drops trailing empty fields.
		String[] a = url.replace("||", "★").split("★");
		String _url = a[0];
		String _needLogin = a[1]; // 是否需要登录
		Intent intent = null;
		// The URL is decoded before the test, so an encoded "CordovaPlugIn%3D1" also selects the
		// Cordova activity.
		if (URLDecoder.decode(_url).contains("CordovaPlugIn=1")) {
			intent = new Intent(context, MyCordovaWebViewActivity.class);
		} else {
			intent = new Intent(context, WebBaseActivity.class);
		}
		if (_url != null && _needLogin != null) {

			// Values other than "0" and "1" leave isPost unset, so the target activity's default
			// applies.
			if (_needLogin.equals("0")) {
				intent.putExtra("isPost", false);
			} else if (_needLogin.equals("1")) {
				intent.putExtra("isPost", true);
			}
			if (a.length > 2) {
				// A third field of "1" puts title "0" and takes titletext from the first
				// &-separated item containing sMenuName, "Bills" in the example. An item like
				// "sMenuName=" with no value makes split("=")[1] throw.
				if (a[2] != null && a[2].equals("1")) {
					intent.putExtra("title", "0");
					String[] itemStr = _url.split("&");
					for (String item : itemStr) {
						if (item.contains("sMenuName")) {
							String title = item.split("=")[1];
							intent.putExtra("titletext", title);
							break;
						}
					}
				}
				if(a.length > 3)
				{
					// A color of "0" means no titlecolor extra is passed.
					if (a[3] != null && !a[3].equals("0")) {
						intent.putExtra("titlecolor", a[3]);
					}
				}
			}
			// Only http URLs without "cmpsp" are used as given. Everything else, including
			// absolute URLs that contain "cmpsp", gets the base URL prepended.
			if (!_url.contains("cmpsp") && _url.startsWith("http")) {
				intent.putExtra("url", _url);
			} else {
				intent.putExtra("url", ApiConfig.getBaseUrl() + _url);
			}
			context.startActivity(intent);
		}
	}

	/**
	 * 主动对信息服务界面传值
	 *
	 * @param urlextra
	 */
	@JavascriptInterface
	public void openTitlePage(String urlextra) {
		// Payload layout is url||needLogin||showTitle||relative||titlecolor||titletext. All six
		// fields are read by fixed index, so fewer fields make a[2] to a[5] throw.
		String url = "";
		try {
			url = CryptoUtils.decrypt(urlextra);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String value = url.replace("||", "★");
		// split drops trailing empty strings, so an empty final title would vanish; appending "*"
		// keeps it as the sixth field. Example: "info.html||1||1||1||0||" becomes
		// "info.html★1★1★1★0★*", and a[5] "*" maps to an empty titletext.
		if (value.endsWith("★")) {
			value += "*";
		}
		String[] a = value.split("★");
		String _url = a[0];
		String _needLogin = a[1]; // 是否需要登录
		Intent intent = new Intent(context, WebBaseActivity.class);
		if (_url != null && _needLogin != null) {

			if (_needLogin.equals("0")) {
				intent.putExtra("isPost", false);
			} else if (_needLogin.equals("1")) {
				intent.putExtra("isPost", true);
			}
			// Unlike openPage, here a fourth field of "1" marks the URL as relative to the base
			// URL. Anything else uses the URL as given.
			if (a[3] != null && a[3].equals("1"))
				intent.putExtra("url", ApiConfig.getBaseUrl() + _url);
			else {
				intent.putExtra("url", _url);
			}
			if (a[2] != null && a[2].equals("1")) {
				intent.putExtra("title", "0");
			}
			if (a[4] != null && !a[4].equals("0")) {
				intent.putExtra("titlecolor", a[4]);
			}
			if (a[5].equals("*")) {
				intent.putExtra("titletext", "");
			} else {
				intent.putExtra("titletext", a[5]);
			}
			intent.putExtra("extra_param", "0");
			context.startActivity(intent);
		}
	}

	/**
	 * 花样截图
	 * @param url
     */
	@JavascriptInterface
	public void cutPage(String url) {
		// The url argument is ignored. The 1000 ms delay lets the page settle before handler case
		// 3 captures it, and the handler runs the capture off the JavaScript bridge thread.
		mHandler.sendEmptyMessageDelayed(3, 1000);
	}

	/**
	 * 语音播报
	 * @param strVoice
	 * @param data
     */
	@JavascriptInterface
	public void GetVoiceText(String strVoice, String data) {
		// data is not used. voiceText must be set before the engine is created, because onInit
		// reads it.
		voiceText = strVoice;

		if (tts != null) {
			tts.shutdown(); // the engine of an earlier call still speaking
		}
		// Construction is asynchronous; onInit is called later, configures the engine and speaks
		// voiceText with an utterance id.
		tts = new TextToSpeech(context, this);
		//朗读
		tts.speak(voiceText, TextToSpeech.QUEUE_FLUSH, null);
		// Only utterances spoken with an id reach these callbacks, which is why onInit passes one.
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {//开始
			}

			@Override
			public void onError(String utteranceId) {//错误，停止
				if (tts!=null){
					tts.stop();
					tts.shutdown();
					tts = null;
				}
			}

			@Override
			public void onDone(String utteranceId) {//结束，停止
				if (tts!=null){
					tts.stop();
					tts.shutdown();
					tts = null;
				}
			}

		});
	}

	@JavascriptInterface
	public void refreshServiceCenter(){
		// Only sets the LoginController flag to "1"; nothing else happens here.
		LoginController.getInstance().setFlag("1");
	}
	/**
	 * 开始播报
	 * @param isClear
     */
	private void startVoiceBroadcast(boolean isClear)
	{
		// A non-clearing call, as from onEnd or handler case 1, does nothing while a text is
		// playing. A clearing call from case 0 always goes on and starts the new text.
		if (!isClear && isBroadcasting)
			return;
		
		// The player is created once and reused for every later text.
		if (player == null)
		{
			// 创建合成对象
			player = SynthesizerPlayer.createSynthesizerPlayer(context, APPID);

			player.setVoiceName("vivixiaoqi");
		}
		
		// An empty queue returns without touching isBroadcasting, so after the last text the flag
		// stays false as onEnd left it.
		if (0 == listStrToSpeak.size())
			return;
		
		// Texts play first in, first out. Each is removed before playback, so onEnd moves on to
		// the next one.
		String strToSpeak = listStrToSpeak.get(0);
		listStrToSpeak.remove(0);
		isBroadcasting = true;
		
		// 开始合成播放
		player.playText(strToSpeak, "ent=vivi21,bft=5", this);
	}
	/**
	 * AppID
	 */
	private static final String APPID = "appid=YOUR_IFLYTEK_APPID";
	@Override
	public void onBufferPercent(int percent, int beginPos, int endPos) {
		
	}
	@Override
	public void onEnd(SpeechError arg0) {
		isBroadcasting = false;
		startVoiceBroadcast(false);
	}

	@Override
	public void onPlayBegin() {
		
	}

	@Override
	public void onPlayPaused() {
		
	}

	@Override
	public void onPlayPercent(int percent, int beginPos, int endPos) {
		
	}

	@Override
	public void onPlayResumed() {
		
	}

	/**
	 * 清除音频
	 */
	public void clearAudio()
	{
		// Only pending texts are dropped. A text already playing finishes, and its onEnd then
		// finds the queue empty.
		if(listStrToSpeak != null)
		{
			listStrToSpeak.clear();
		}
	}

	/**
	 * 进入复制信息
	 * 
	 * @param url
	 */
	@JavascriptInterface
	public void Common(String url) {
		// Empty strings are ignored, so the clipboard keeps its content.
		if (!StringUtils.isEmpty(url)) {
			ClipboardManager clipboard = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(url);
		}
	}

	/**
	 * htmlpage 进入分享
	 *
	 * @param url
	 */
	@JavascriptInterface
	public void SharedCommon(String url) {
		if (!StringUtils.isEmpty(url)) {
			// Expects "link|imageUrl|title|description", for example "page|thumb|Title|Text". With
			// fewer than four fields nothing is shared.
			String[] args = url.split("\\|");
			if (args.length > 3) {
				UMImage image = new UMImage(context,
						args[1]);//网络图片
				UMWeb web = new UMWeb(args[0]);
				web.setTitle(args[2]);//标题
				web.setThumb(image);
				web.setDescription(args[3]);
				// The share panel offers only the three listed platforms, and the callbacks ignore
				// every outcome.
				ShareAction shareAction = new ShareAction(context).withMedia(web)
								.setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
								.setCallback(new UMShareListener() {
							@Override
							public void onStart(SHARE_MEDIA share_media) {

							}

							@Override
							public void onError(SHARE_MEDIA share_media, Throwable throwable) {

							}

							@Override
							public void onCancel(SHARE_MEDIA share_media) {

							}

							@Override
							public void onResult(SHARE_MEDIA share_media) {

							}
						});
				
						shareAction.open();
			}
		}
	}

	/**
	 * 存储y页面中的数据 参考 接口文档的
	 *
	 * @param key
	 * @param values
	 */
	@JavascriptInterface
	public void saveValues(String key, String values) {
		// saveValues("k", v) stores v under "tem_web_valuek", which readValues("k") then finds.
		PrefsUtils.putString(TEM_VAL + key, values);
	}

	/**
	 * 从本地X获取 存储的数据
	 *
	 * @param key
	 * @return
	 */
	@JavascriptInterface
	public String readValues(String key) {
		// A missing key returns "", which the page cannot tell apart from a stored empty string.
		if (PrefsUtils.contains(TEM_VAL + key)) {
			return PrefsUtils.getString(TEM_VAL + key);
		} else {
			return "";
		}
	}

	/**
	 * 接受传过来的学号信息
	 *
	 * @param account
	 */
	@JavascriptInterface
	public void giveAccount(String account) {
		// The account is updated before the refresh and the event, so both see the new value.
		AccountManager.getInstance().getCurrentUser().updateAccount(account);
		AccountRefresher.getInstance().refresh();
		EventBus.getDefault().post(new AccountChangedEvent());
	}
	/**
	 * 打开正常支付
	 *
	 * @param payinfo
	 */
	@JavascriptInterface
	public void openPay(String payinfo) {
		String info = "";
		try {
			// The decrypted payload is "QuanID|content". A failed decryption or fewer than two
			// fields makes payinfos[1] throw.
			info = CryptoUtils.decrypt(payinfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] payinfos = info.split("\\|");
		Intent openPay = new Intent();
		openPay.setClass(context, ScanQrcodePayActivity.class);
		openPay.putExtra("key", "COUPON");
		openPay.putExtra("QuanID", payinfos[0]);
		openPay.putExtra("content", payinfos[1]);
		context.startActivity(openPay);
	}
		

	/**
	 * 打开二维码扫描功能。返回url
	 */
	@JavascriptInterface
	public void openScanFunction(final String url) {

		// The activity is started from the granted callback, so scanning waits for the permission.
		// Both scan methods use request code 100 and differ only in the TYPE and the extra they
		// pass.
		PermissionUtil.requestPermission(new PermissionUtil.PermissionCallback.GrantedAction() {

			// 判断SD卡权限，通过后 启动扫码
			@Override
			public void onGranted() {
				Intent i_CaptureActivity = new Intent();
				i_CaptureActivity.setClass(context, CaptureActivity.class);
				i_CaptureActivity.putExtra("URL", url);
				i_CaptureActivity.putExtra("TYPE", "URL");
				context.startActivityForResult(i_CaptureActivity, 100);
			}
		});
	}

	/**
	 * 打开二维码扫描功能。返回string
	 */
	@JavascriptInterface
	public void OpenScan(final String bid) {
		PermissionUtil.requestPermission(new PermissionUtil.PermissionCallback.GrantedAction() {

			// 判断SD卡权限，通过后 启动扫码
			@Override
			public void onGranted() {
				Intent i_CaptureActivity = new Intent();
				i_CaptureActivity.setClass(context, CaptureActivity.class);
				i_CaptureActivity.putExtra("BID", bid);
				i_CaptureActivity.putExtra("TYPE", "BID");
				context.startActivityForResult(i_CaptureActivity, 100);
			}
		});
	}

	/**
	 * 公众号支付
	 *
	 * @param payinfo
	 */
	@JavascriptInterface
	public void openWeixin(String payinfo) {
		// payinfo is appended to the base URL unchanged, so it must already carry a query string
		// for "&sourcetype=" to form a parameter. For example, "pay.do?id=7" gives base +
		// "pay.do?id=7&sourcetype=" plus the source type.
		String url = ApiConfig.getBaseUrl() + payinfo + "&sourcetype="
				+ AccountManager.getInstance().getSourceType();

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// The chooser asks the user to pick among apps that handle the URL instead of using a
		// default.
		context.startActivity(Intent.createChooser(intent, "请选择系统浏览器"));
	}


	/**
	 * 传递数据使用
	 */
	@JavascriptInterface
	public void SynObject(String en) {
		// This test runs on the raw, still encrypted argument, before decryption.
		if (en.contains("SaveAvatar")) {
			AvatarSaver.save(context);
		}
		try {
			String data = CryptoUtils.decrypt(en);
			// Data naming that host goes to EventBus untouched, skipping URL-decoding and the "&"
			// dispatch.
			if (data.contains("openapi.alipay.com")) {
				openAliPayStartPage(data);
			} else {
				String decodeValue = java.net.URLDecoder.decode(data,"UTF-8");
				AppLogger.d("工银数据------>%s",decodeValue);
				final String openType = decodeValue.split("&")[0];
				// The limit -1 keeps trailing empty fields, so indexes stay fixed.
				// "OpenOtherApp&com.app&" gives a = ["OpenOtherApp", "com.app", ""], so a[2] is an
				// empty fallback rather than an out-of-range index.
				final String[] a = decodeValue.split("&", -1);
				// Unknown types fall through with no effect. Any exception, including one from a
				// short field array, is caught and printed below.
				switch (openType) {
					case "SPayWeChat": { // 随行付微信支付
						SPayWeChat(a);

						break;
					}
					case "OpenOtherApp": { // 打开外部应用
						OpenOtherApp(a);

						break;
					}
					case "OpenCBCPay": { // 建行支付
						CCBNetPay(decodeValue);

						break;
					}
					case "AwakenICBCPaySDK": { // 工行支付
						icbcPay(decodeValue);

						break;
					}
					case "unionpayapp": {
						// a[1] is passed as the fourth argument of startPay.
						String packageName = a[1];
						UPPayAssistEx.startPay(this.context, null, null, packageName, "00");
						break;
					}
					case "OpenABCPay":
						openABCPay(a);
						break;
				    case "OpenABCWeChat":
						OpenABCWeChat(a);
						break;
					
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	 /**
     * 打开支付宝启动页
     * @param dataStr
     */
    private void openAliPayStartPage(String dataStr){
    	EventBus.getDefault().post(new AliPayInitEvent(dataStr));
    }
    /**
     * 打开微信小程序
     */
    @JavascriptInterface
    public void WXMiniProgram(String mini) {
    	AppLogger.d("小程序------>%s",mini);
		// Fields are "userName&path&appId" in that order, while openWxMiniPro takes the app id
		// first. A path containing "&" would shift the fields.
		String[] miniA  = mini.split("&");
		String userName = miniA[0];
		String path = miniA[1];
    	String appID = miniA[2];
    	openWxMiniPro(appID, userName, path);
    }
    
    /**
     * 支付宝回调内容
     * @param data
     */
    @JavascriptInterface
    public void ForAliPayText(String data) {
    	EventBus.getDefault().post(new AliPayTextEvent(data));
    }
    /**
     * 微信回调内容
     * @param data
     */
    @JavascriptInterface
    public void ForWeChatText(String data) {
    	EventBus.getDefault().post(new WeChatTextEvent(data));
    }
    
    //随行付微信支付
    private void SPayWeChat(String[] a){
    	
    	// 直接调用微信支付 appid 为随行付下发
		RequestMsg msg = new RequestMsg();
		// a[1] is the token id; the app id is fixed.
		String tokenId = a[1];
		String appId = "YOUR_WECHAT_APP_ID";
		msg.setTokenId(tokenId);// 设置支付TokenId
		msg.setTradeType(MainApplication.WX_APP_TYPE);
		msg.setAppId(appId);
	    // 调用微信SDK支付
		PayPlugin.unifiedAppPay(context, msg);
    	
    }
    //打开外部应用
    private void OpenOtherApp(String[] a){
    	Intent viewIntent = new Intent();
		viewIntent.setAction(Intent.ACTION_VIEW);

		// a[1] is either a URI (it contains "://") or a package name. a[2] is the fallback URL,
		// opened with ACTION_VIEW when the first cannot be used; an empty fallback shows a failure
		// toast instead.
		String checkUrl = a[1];
		String defaultUrl = a[2];
		
		if (checkUrl.contains("://")) {
			if (isAvailable(checkUrl)) {
				viewIntent.setData(Uri.parse(checkUrl));
				context.startActivity(viewIntent);
			} else {
				if (!TextUtils.isEmpty(defaultUrl)) {
					viewIntent.setData(Uri.parse(defaultUrl));
					context.startActivity(viewIntent);
				} else {
					Toast.makeText(context, "打开失败", Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			String pn = checkUrl;
			if (isAppInstalled(context, pn)) {
				Intent intent = context.getPackageManager()
						.getLaunchIntentForPackage(pn);
				context.startActivity(intent);
			} else {
				if (!TextUtils.isEmpty(defaultUrl)) {
					viewIntent.setData(Uri.parse(defaultUrl));
					context.startActivity(viewIntent);
				} else {
					Toast.makeText(context, "打开失败", Toast.LENGTH_SHORT).show();
				}
			}
		}

    }
    
    /**
     * True when at least one activity resolves ACTION_VIEW for the URL. The answer depends on
     * which packages the system lets this app see.
     */
    private boolean isAvailable(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
		List<ResolveInfo> activities = context.getPackageManager()
				.queryIntentActivities(intent,
						0);
		return !activities.isEmpty();
	}
	/**
	 * A NameNotFoundException means the package is not installed: the trace is printed and false
	 * returned.
	 */
	private boolean isAppInstalled(Context context, String packagename) {
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packagename,
					0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}
		return packageInfo != null;
	}
	
    //打开小程序
    private void openWxMiniPro(String appID , String userName ,String path){
    	String appId = appID; // 填应用AppId
		// A new API object is created on each call with the app id from the page. The request is
		// sent without checking that the client is installed.
		IWXAPI api = WXAPIFactory.createWXAPI(context, appId);

		WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
		req.userName = userName; // 填小程序原始id
		req.path = path; // 拉起小程序页面的可带参路径，不填默认拉起小程序首页

		api.sendReq(req);
    }
    
    private void openABCPay(String[] ABCs){
    	// Layout after the type: [2] is a link whose TOKEN query parameter is extracted, [3] is
    	// sent as the title extra and [4] is the download URL. HttpUrl.parse returns null for
    	// links that are not http or https, so [2] must be one.
    	String link = ABCs[2];
    	String token = HttpUrl.parse(link).queryParameter("TOKEN");
    	String tokenRespUrl = ABCs[3];
    	String downloadUrl = ABCs[4];
    	PackageManager pm = context.getPackageManager();
    	PackageInfo pinfo;
		try {
			// Looks up this app's own package, whose name is handed to the bank client as the
			// return target together with the callback activity name.
			pinfo = pm.getPackageInfo(this.context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			pinfo = null;
			e.printStackTrace();
		}
    	if(BankABCCaller.isBankABCAvaiable(context)){
    		BankABCCaller.startBankABC(context, pinfo.packageName, "brameza.commerce.views.BankABCCallbackActivity", "pay", token);
    		// Both branches finish the hosting activity right after launching, so the page that
    		// started the payment is closed.
    		this.context.finish();
    	}else{
    		Intent intent = new Intent(this.context,WebABCPayActivity.class);
    		intent.putExtra("url", link);
    		intent.putExtra("title", tokenRespUrl);
    		intent.putExtra("downloadUrl", downloadUrl);
    		context.startActivity(intent);
    		this.context.finish();
    	}
    
    }

	private void OpenABCWeChat(String[] ABCs){
		String ABCWeChatId = "9911600";
		if ("9910748".equals(ABCWeChatId))
		{
			PayRequestParser buildPayReq = new PayRequestParser();
			PayReq req = buildPayReq.buildPayReq(ABCs);
			IWXAPI api = WXAPIFactory.createWXAPI(context, req.appId);
			if(api.isWXAppInstalled()){
				api.sendReq(req);
			}else{
				Toast.makeText(context, "没有安装微信", Toast.LENGTH_SHORT).show();
			}
		} else if ("9910183".equals(ABCWeChatId) || "9910748".equals(ABCWeChatId)) {
			// 微信开放平台审核通过的应用APPID
			String appIdVal = ABCs[1];
			String partnerIdVal = ABCs[2];
			String prepayIdVal = ABCs[3];
			String timeStampVal = ABCs[4];
			String nonceStrVal = ABCs[5];
			String packageVal = ABCs[6];
			String signVal = ABCs[7];
			IWXAPI api = WXAPIFactory.createWXAPI(context, subParam(appIdVal, "appid="));
			if(api.isWXAppInstalled()){
				PayReq request = new PayReq();
				request.appId = subParam(appIdVal, "appid=");
				request.partnerId = subParam(partnerIdVal, "partnerid=");
				request.prepayId = subParam(prepayIdVal, "prepayid=");
				request.packageValue = subParam(packageVal, "package=");
				request.nonceStr = subParam(nonceStrVal, "noncestr=");
				request.timeStamp = subParam(timeStampVal, "timestamp=");
				request.sign = subParam(signVal, "sign=");
				api.sendReq(request);
			}else{
				Toast.makeText(context,
						"没有安装微信", Toast.LENGTH_SHORT).show();
			}
		} else {
			// Here each of [1] to [6] is "name=value" in the fixed order partnerid, prepayid,
			// package, noncestr, timestamp, sign. subParam strips each prefix by length, for
			// example "prepayid=abc" becomes "abc". The app id comes from
			// WXPayEntryActivity.APP_ID.
			String partnerIdVal = ABCs[1];
			String prepayIdVal = ABCs[2];
			String packageVal = ABCs[3];
			String nonceStrVal = ABCs[4];
			String timeStampVal = ABCs[5];
			String signVal = ABCs[6];
			IWXAPI api = WXAPIFactory.createWXAPI(context, WXPayEntryActivity.APP_ID);
			// The request is sent only when the client app is installed; otherwise a toast
			// appears.
			if(api.isWXAppInstalled()){
				PayReq request = new PayReq();
				request.appId = WXPayEntryActivity.APP_ID;
				request.partnerId = subParam(partnerIdVal, "partnerid=");
				request.prepayId = subParam(prepayIdVal, "prepayid=");
				request.packageValue = subParam(packageVal, "package=");
				request.nonceStr = subParam(nonceStrVal, "noncestr=");
				request.timeStamp = subParam(timeStampVal, "timestamp=");
				request.sign = subParam(signVal, "sign=");
				api.sendReq(request);
			}else{
				Toast.makeText(context,
						"没有安装微信", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Fills a PayReq from "name=value" strings in any order by matching prefixes. Unmatched
	 * strings are ignored, missing fields stay unset, and a repeated prefix keeps the last value.
	 */
	public static class PayRequestParser {
		public PayReq buildPayReq(String[] params) {
			PayReq req = new PayReq();
			for (String param : params) {
				if (param.startsWith("appid=")) {
					req.appId = subParam(param, "appid=");
				} else if (param.startsWith("package=")) {
					req.packageValue = subParam(param, "package=");
				} else if (param.startsWith("noncestr=")) {
					req.nonceStr = subParam(param, "noncestr=");
				} else if (param.startsWith("timestamp=")) {
					req.timeStamp = subParam(param, "timestamp=");
				} else if (param.startsWith("sign=")) {
					req.sign = subParam(param, "sign=");
				} else if (param.startsWith("prepayid=")) {
					req.prepayId = subParam(param, "prepayid=");
				} else if (param.startsWith("partnerid=")) {
					req.partnerId = subParam(param, "partnerid=");
				}
			}
			return req;
		}

		/**
		 * A static nested class cannot call the outer instance's subParam, so it has its own copy.
		 */
		private String subParam(String param, String subStartParam) {
			return param.substring(subStartParam.length(), param.length());
		}
	}

	/**
	 * Cuts off as many characters as the prefix has, without checking that the prefix matches, so
	 * callers must pass fields in the expected order. For example, subParam("sign=ab12", "sign=")
	 * returns "ab12"; a string shorter than the prefix throws.
	 */
	private String subParam(String param, String subStartParam) {
		return param.substring(subStartParam.length(), param.length());
	}
	 
	@Override
	public void onInit(int arg0) {
		// Rate and pitch are set before the init status is checked.
		tts.setSpeechRate(1f);
        tts.setPitch(1.2f);
		if (arg0 == TextToSpeech.SUCCESS) {
			// setLanguage设置语言
			int supported = tts.setLanguage(Locale.CHINESE);
			if ((supported == TextToSpeech.LANG_MISSING_DATA)
					|| (supported == TextToSpeech.LANG_NOT_SUPPORTED)) {
				tts.setLanguage(Locale.US);
			}
			// The utterance id makes the engine report the end, where GetVoiceText's listener shuts it down.
			HashMap<String, String> params = new HashMap<>();
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "voice");
			tts.speak(voiceText, TextToSpeech.QUEUE_FLUSH, params);
		}
	}

	public void icbcPay(String info) {

		// ICBCPayActivity is constructed directly with the context rather than started.
		// parsePayParams fills its static fields, which the switch then reads.
		ICBCPayActivity mpayActivity = new ICBCPayActivity(context);

		mpayActivity.parsePayParams(info);


		// 调用支付实例
		switch (ICBCPayActivity.clientType) {
			case "app":
				UnionPayReq payParamsInfo = new UnionPayReq();
				// 此处请自行根据服务端定义键值参数
				payParamsInfo.setAppId(ICBCPayActivity.appId);
				payParamsInfo.setMsgId(ICBCPayActivity.msgId);
				payParamsInfo.setFormat(ICBCPayActivity.format);
				payParamsInfo.setCharset(ICBCPayActivity.charset);
				payParamsInfo.setSignType(ICBCPayActivity.signType);
				payParamsInfo.setEncryptType(ICBCPayActivity.encryptType);
				payParamsInfo.setSign(ICBCPayActivity.sign);
				payParamsInfo.setCa(ICBCPayActivity.caCert);
				payParamsInfo.setTimestamp(ICBCPayActivity.timestamp);
				payParamsInfo.setBizContent(ICBCPayActivity.bizContent);

				// Response "9000" shows the success toast, "6001" the cancel toast and anything
				// else the failure toast.
				AliPayAPI.getInstance().doSdk(context, payParamsInfo, new AliPayAPI.AliPayResultCallBack() {
					@Override
					public void onResp(String respCode) {
						// 此处请自行根据业务进行更新派发
						if ("9000".equals(respCode)) {
							Toast.makeText(context, "支付成功",
									Toast.LENGTH_SHORT).show();
						} else if ("6001".equals(respCode)) {
							Toast.makeText(context,
									"支付取消", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context,
									"支付失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
				break;
			case "app_alipay":
				mpayActivity.payWithAli(ICBCPayActivity.appId, ICBCPayActivity.msgId, ICBCPayActivity.format, ICBCPayActivity.charset, ICBCPayActivity.encryptType, ICBCPayActivity.signType, ICBCPayActivity.timestamp, ICBCPayActivity.caCert, ICBCPayActivity.bizContent, ICBCPayActivity.sign);
				break;
			case "app_weixin":
				// init receives the amount before doSdk is called.
				WXPayAPI.init(context, ICBCPayActivity.payAmount);
				UnionPayReq payParamsInfoweixin = new UnionPayReq();
				// 此处请自行根据服务端定义键值参数
				payParamsInfoweixin.setAppId(ICBCPayActivity.appId);
				payParamsInfoweixin.setMsgId(ICBCPayActivity.msgId);
				payParamsInfoweixin.setFormat(ICBCPayActivity.format);
				payParamsInfoweixin.setCharset(ICBCPayActivity.charset);
				payParamsInfoweixin.setSignType(ICBCPayActivity.signType);
				payParamsInfoweixin.setEncryptType(ICBCPayActivity.encryptType);
				payParamsInfoweixin.setSign(ICBCPayActivity.sign);
				payParamsInfoweixin.setCa(ICBCPayActivity.caCert);
				payParamsInfoweixin.setTimestamp(ICBCPayActivity.timestamp);
				payParamsInfoweixin.setBizContent(ICBCPayActivity.bizContent);
				WXPayAPI.getInstance().doSdk(context, payParamsInfoweixin);
				break;
		}
		// Shown after every branch, including those whose result arrives later through a callback.
		mpayActivity.progressDialog.show();
	}

	private void CCBNetPay(String info) {
	}

	/**
	 * EventBus payloads: each carries raw text from the page to whichever subscribers handle it.
	 */
	static class AliPayInitEvent{
    	String text;
    	public AliPayInitEvent(String str){
    		text = str;
    	} 
    }
    static class AliPayTextEvent{
    	String text;
    	public AliPayTextEvent(String str){
    		text = str;
    	} 
    }
    static class WeChatTextEvent{
    	String text;
    	public WeChatTextEvent(String str){
    		text = str;
    	} 
    }
	
	/**
	 * Carries no data; its type alone signals that giveAccount changed the account.
	 */
	static class AccountChangedEvent {
	}
	
}
