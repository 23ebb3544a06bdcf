/*
 * Shows the privacy agreement, either as a remote page in a WebView keyed by the stored school
 * code or as bundled text, and records the user's consent. launch passes the first-use flag,
 * onCreate reads it, and setupViews picks the content source and hides the bottom bar outside
 * first use. On first use, pressing back opens a dialog. Refusing there, or denying the permission
 * for local text, finishes with RESULT_OK. Checking the box reveals the next button, which stores
 * the agreement and finishes with 0.
 */
package brameza.commerce.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import me.grantland.widget.AutofitTextView;

import brameza.commerce.R;
import brameza.commerce.api.ApiConfig;
import brameza.commerce.application.XuePayApplication;
import brameza.commerce.component.TitleBar;
import brameza.commerce.utils.PermissionUtil;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.utils.SchoolManager;

public class AgreeArticleActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    @BindView(R.id.title_bar)
    TitleBar titleBar;
    @BindView(R.id.check_box_agree)
    CheckBox checkBoxAgree;
    @BindView(R.id.button_next)
    Button buttonNext;
    @BindView(R.id.ll_bottom)
    LinearLayout ll_bottom;

    @BindView(R.id.sv_content)
    ScrollView svContent;
    @BindView(R.id.tv_content)
    AutofitTextView tvContent;

    @BindView(R.id.webView_privacy)
    WebView privacyWebView;

    private boolean isFirst;//是否首次使用


    /**
     * A requestCode of 0 starts the page without expecting a result. Any other value, for example
     * 5, uses startActivityForResult so the caller gets the code set before finish.
     */
    public static void launch(Activity activity, boolean isFirst, int requestCode) {
        Intent intent = new Intent(activity, AgreeArticleActivity.class);
        intent.putExtra("isFirst", isFirst);
        if (requestCode == 0) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree_article);
        ButterKnife.bind(this);
        // A missing intent or a missing extra both give false, so the page then opens in read-only
        // mode.
        isFirst = getIntent() != null && getIntent().getBooleanExtra("isFirst", false);

        setupViews();
    }

    private void setupViews() {
        checkBoxAgree.setOnCheckedChangeListener(this);
        titleBar.setTitle(R.string.account_agree_article);
        titleBar.setLeftBtnVisible(true);
        titleBar.setLeftBtnImg(R.drawable.svg_back);

        titleBar.setButtonClickListener(button -> {  //使用Lambda表达式
            final TitleBar.TitleBarButton tag = (TitleBar.TitleBarButton) button.getTag();
            if (tag == TitleBar.TitleBarButton.Left) {
                onBackPressed();
            }
        });

        // Without the bottom bar there is no way to agree, so storing the agreement only happens
        // on first use.
        if (!isFirst) {
            ll_bottom.setVisibility(View.GONE);
        }

        // The URL is built before the check, but it is only used when the school code is
        // non-empty. An empty code falls back to the bundled text.
        String school_id = SchoolManager.getInstance().getSchoolCode(PrefsUtils.getString("School_id"));
        String url = ApiConfig.getPrivacyBaseUrl() + school_id;
        if (!TextUtils.isEmpty(school_id)) {
            loadPrivacyUrl(url);
        } else {
            loadPrivacyText();
        }
    }


    /**
     * 提示需要同意协议才能使用 Dialog
     */
    public void showAgreeDialog() {
        // The dialog can be cancelled, which leaves the user on the page, just as the view button
        // does.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format("您需要同意%s的《隐私政策》，才能继续使用我们的产品和服务", getAppName(this)));
        builder.setTitle("同意协议");
        builder.setCancelable(true);
        builder.setPositiveButton("查看协议", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("仍不同意", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A refusal reports RESULT_OK, while agreeing reports 0, so a caller has to tell
                // the outcomes apart by these codes.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        builder.create().show();
    }

    //加载URL
    private void loadPrivacyUrl(String url) {
        // The WebView is made visible only on this path, and the scroll view only on the local
        // path, so just one of them is shown.
        privacyWebView.setVisibility(View.VISIBLE);
        configureWebView(privacyWebView);
        bindWebViewClient(privacyWebView);
        privacyWebView.loadUrl(url);
    }

    //加载本地
    private void loadPrivacyText() {
        // The text is only shown after the permission is granted. A denial finishes the page with
        // the same result as refusing in the dialog.
        PermissionUtil.requestPermission(new PermissionUtil.PermissionCallback.GrantedAction() {
            @Override
            public void onGranted() {
                svContent.setVisibility(View.VISIBLE);
                try {
                    // Two differing literals compare false, so the general profile resource is the
                    // one that gets read.
                    boolean is_ouc = "9911600".equals("9910423");
                    InputStream instream = getResources().openRawResource(is_ouc ? R.raw.privacy_ouc_profile : R.raw.general_privacy_profile);
                    InputStreamReader inputreader = new InputStreamReader(instream);
                    // Closing the reader closes the resource's stream, after the text and on an error.
                    try (BufferedReader buffreader = new BufferedReader(inputreader)) {
                        String line;
                        // 分行读取
                        StringBuffer buffer = new StringBuffer("");
                        while ((line = buffreader.readLine()) != null) {
                            buffer.append(line);
                            // Each line is followed by a blank line, so "A\nB" becomes
                            // "A\n\nB\n\n". If any read fails, the stack trace is printed and the
                            // text view stays empty.
                            buffer.append("\n\n");
                        }
                        tvContent.setText(buffer.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDenied(boolean b) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @OnClick(R.id.button_next)
    public void onButtonNextClicked() {
        // Agreement is stored against the same preference key that chose the remote page.
        SchoolManager.getInstance().setAgreed(PrefsUtils.getString("School_id"));
        setResult(0);
        finish();
    }

    @Override
    public void onBackPressed() {
        // On first use, back cannot simply leave the page. The dialog makes the user either go on
        // reading or refuse explicitly.
        if (isFirst) {
            showAgreeDialog();
        } else {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the bottom bar
        // does not shift when the box is toggled.
        buttonNext.setVisibility((isChecked ? View.VISIBLE : View.INVISIBLE));
    }


    /**
     * 配置WebView设置
     */
    public void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        // Cookies are enabled process-wide through the shared CookieManager. Third-party cookies
        // are set per WebView and only from API 21.
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        // 5.0+ 允许http和https混合模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setTextZoom(100);

        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setBlockNetworkImage(false);// 解决图片不显示
        webSettings.setAllowFileAccess(true);// 设置可以访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 支持通过JS打开新窗口
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setNeedInitialFocus(true);
        webSettings.setDefaultTextEncodingName("utf-8");// 设置编码格式
        webSettings.setDefaultFontSize(16);
        webSettings.setMinimumFontSize(10);//设置 WebView 支持的最小字体大小
        webSettings.setGeolocationEnabled(true);
        webSettings.setUseWideViewPort(true);  //将图片调整到适合webview的大小
        // The database and app cache share one private directory named cache. Its path is logged
        // so it can be found on the device.
        String dir = webView.getContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        Log.i("WebSetting", "WebView cache dir: " + dir);
        webSettings.setDatabasePath(dir);
        webSettings.setAppCachePath(dir);
        // 1024 * 1024 * 80 gives 83,886,080 bytes, an 80 MB limit for the app cache.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 80);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            XuePayApplication.isDebug();
            // Remote debugging of WebView contents is switched off whatever isDebug returns.
            WebView.setWebContentsDebuggingEnabled(false);
        }
    }



    /**
     * 绑定WebViewClient
     */
    private void bindWebViewClient(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView instead of being handed to another
                // app. Returning true tells the WebView the load was already handled, so it does
                // not navigate a second time.
                view.loadUrl(url);
                return true;
            }

        });
    }

    //获取应用名
    public String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // The label is read from the application's resource id, so it follows the current
            // locale.
            int labelRid = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On any failure, null is returned, and String.format in the dialog then prints it as the
        // text "null".
        return null;
    }
}
