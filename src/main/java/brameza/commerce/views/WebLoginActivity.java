/*
 * Hosts the web login page and, for one channel, the in-app update flow. onCreate clears login
 * flags and registers the activity with the application before the base setup. It then shows a
 * one-button notice when launched with the Logout extra, removes default JavaScript interfaces
 * from the inherited webView and loads the login URL. When channelId matches the designated
 * channel, checkUpdate fetches a VersionBean and downloadUpdate passes its version code to
 * UpdateManager, whose listener opens the update dialog and the download progress popup. Layout
 * listeners and onProgress share the label geometry fields, onDestroy dismisses any open window,
 * and onBackPressed unregisters the activity for that channel.
 */
package brameza.commerce.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import brameza.commerce.R;
import brameza.commerce.api.ApiConfig;
import brameza.commerce.application.XuePayApplication;
import brameza.commerce.component.MessageDialog;
import brameza.commerce.model.VersionBean;
import brameza.commerce.net.AppConfigManager;
import brameza.commerce.net.LoginController;
import brameza.commerce.net.RequestParams;
import brameza.commerce.net.ResponseCallback;
import brameza.commerce.utils.NetworkUtils;
import brameza.commerce.utils.PermissionUtil;
import brameza.commerce.utils.StringUtils;
import brameza.commerce.utils.ToastUtils;
import brameza.commerce.utils.UpdateManager;
import brameza.commerce.utils.WebViewUtils;

public class WebLoginActivity extends BaseWebActivity {

    private Dialog updateDialog;
    private PopupWindow updateNoticePopup;
    private SeekBar progressBar;
    private TextView birdView;
    private int progressTrackWidth;
    private ImageButton dialogCloseButton;
    /**
     * Created in every onCreate, so onDestroy can dismiss it even if it was never shown.
     */
    private MessageDialog logoutDialog;
    /**
     * Fixed in onCreate. It decides whether the update flow runs, which version request is used,
     * and whether back removes the activity from the application's list.
     */
    private String channelId;

    /**
     * Label geometry from the popup's first layout; onProgress offsets birdLeft by a share of
     * progressTrackWidth.
     */
    protected int birdLeft, birdTop, birdBottom, birdWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("EGM", "WebLoginActivity-OnCreate!");
        //登录的时候清楚登录标志位
        LoginController.getInstance().resetAllFlags();

        // Registered before super.onCreate; onBackPressed removes it again only for the designated
        // channel.
        XuePayApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        // The value assigned here is compared below with a different fixed id, so as assigned,
        // neither the update check in onCreate nor the removal in onBackPressed runs.
        channelId = "9911600";

        logoutDialog = new MessageDialog(this);
        //下线时的通知弹框
        String logout = getIntent().getStringExtra("Logout");
        // Only the exact extra value "Logout" triggers the notice; a missing or empty extra is
        // caught by isEmpty before equals is called.
        if (!StringUtils.isEmpty(logout) && logout.equals("Logout")) {
            showLogoutDialog();
        }

        // progressDialog and webView are inherited from BaseWebActivity and are used here only
        // after super.onCreate.
        progressDialog.show();
        // 移除WebView默认注入的JS接口
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        // 禁止WebView保存密码
        webView.getSettings().setSavePassword(false);

        // The query string from RequestParams.buildQuery is appended after "/Phone/Login?" on the
        // configured base URL, and WebViewUtils loads the result into webView.
        String url = ApiConfig.getBaseUrl() + "/Phone/Login?" + RequestParams.buildQuery();
        WebViewUtils.loadUrl(webView, url);

        if(channelId.equals("9910423")) {
            // init precedes checkUpdate because the update callbacks go on to call
            // UpdateManager.getInstance().
            UpdateManager.init(this);
            checkUpdate();
        }

    }

    /**
     * Shows logoutDialog as a one-button notice. It has no negative button, and touching outside
     * does not close it.
     */
    private void showLogoutDialog() {
        logoutDialog.setTitleVisibility(View.VISIBLE);
        logoutDialog.setMessage("你的账号在别的设备登录，请重新登录");
        logoutDialog.setMessageColor(getResources().getColor(R.color.title_blue));
        logoutDialog.setNegativeVisibility(View.GONE);
        logoutDialog.setPositiveText("确定");
        logoutDialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDialog.dismiss();
            }
        });
        logoutDialog.setCanceledOnTouchOutside(false);
        logoutDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Dismisses whatever is still attached before the base class tears down. The logout dialog
        // always exists; the update dialog and popup exist only once the update flow has created
        // them.
        if (logoutDialog != null) {
            logoutDialog.dismiss();
        }
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
        if (updateNoticePopup != null) {
            updateNoticePopup.dismiss();
        }
        super.onDestroy();
    }

    private void checkUpdate() {
        // Without a network only a toast appears, and no version request is made.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(this, R.string.err_network_unaviliable);
            return;
        }

        // 仅指定渠道直接请求版本信息
        if (channelId.equals("9910423")) {
            // Result 0 carries a VersionBean for downloadUpdate; any other code toasts returnObj's
            // text. The whitelist branch does the same, and only the remaining channels fall back
            // to the cached request.
            AppConfigManager.getInstance().requestVersion(new ResponseCallback() {

                @Override
                public void onResult(int requestType, int result, Object returnObj) {
                    if (result == 0) {
                        VersionBean version = (VersionBean) returnObj;
                        downloadUpdate(version);

                    } else {
                        ToastUtils.show(WebLoginActivity.this, returnObj.toString());
                    }
                }
            });
        } else {
            // 白名单渠道同样直接请求版本信息
            if(Arrays.asList(ApiConfig.hostWhitelist).contains(channelId)) {
                // Arrays.asList wraps ApiConfig.hostWhitelist, so channelId is matched with equals
                // against each entry.
                AppConfigManager.getInstance().requestVersion(new ResponseCallback() {

                    @Override
                    public void onResult(int requestType, int result, Object returnObj) {
                        if (result == 0) {
                            VersionBean version = (VersionBean) returnObj;
                            downloadUpdate(version);

                        } else {
                            ToastUtils.show(WebLoginActivity.this, returnObj.toString());
                        }
                    }
                });
            } else {

                // Channels that are neither designated nor whitelisted use the cached version
                // request.
                AppConfigManager.getInstance().requestVersionCached(new ResponseCallback() {

                    @Override
                    public void onResult(int requestType, int result, Object returnObj) {
                        if (result == 0) {
                            VersionBean version = (VersionBean) returnObj;
                            downloadUpdate(version);

                        } else {
                            ToastUtils.show(WebLoginActivity.this, returnObj.toString());
                        }
                    }
                });

            }
        }
    }

    private void downloadUpdate(final VersionBean version) {

        // onProgress is inert until showProgressPopup assigns progressBar and birdView.
        // onNeedUpdate uses the version passed in here, not a field.
        UpdateManager.getInstance().startUpdateCheck(
                version.getVersionCode(), new UpdateManager.UpdateListener() {

                    @Override
                    public void onProgress(int percent) {
                        if (progressBar != null && birdView != null) {
                            progressBar.setProgress(percent);
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            // Integer math: birdLeft 20, track 500 and percent 60 give 20 + 30000
                            // / 100 = 320. While the layout values are still 0, the label sits at
                            // the left edge.
                            lp.setMargins(birdLeft + progressTrackWidth * percent / 100,
                                    birdTop, 0, birdBottom);
                            birdView.setText(percent + "%");
                            birdView.setLayoutParams(lp);
                        }
                    }

                    @Override
                    public void onNeedUpdate() {
                        if (version != null) {
                            showUpdateDialog(version);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        // Errors are reported only while the progress popup is showing.
                        if (updateNoticePopup != null
                                && updateNoticePopup.isShowing()) {
                            updateNoticePopup.dismiss();
                            ToastUtils.show(WebLoginActivity.this, R.string.err_network_unaviliable);
                        }
                    }

                    @Override
                    public void onFinished() {
                        if (updateNoticePopup != null
                                && updateNoticePopup.isShowing()) {
                            updateNoticePopup.dismiss();
                        }
                    }
                });
    }

    @SuppressLint("ResourceAsColor")
    private void showUpdateDialog(final VersionBean version) {
        final View v = View.inflate(this, R.layout.dialog_update, null);
        updateDialog = new Dialog(this, R.style.Theme_Light_Dialog);
        // 设置点击Dialog区域外不消失
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int key, KeyEvent event) {
                // Non-repeated back key events are consumed, so back cannot cancel the dialog.
                return key == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0;
            }
        });
        Display display = this.getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // The dialog content is given the display's full pixel size.
        ViewGroup.LayoutParams screenParams = new ViewGroup.LayoutParams(screenWidth, screenHeight);
        updateDialog.setContentView(v, screenParams);
        LinearLayout llContainer = (LinearLayout) v.
                findViewById(R.id.ll_update_des_container);
        Button Ok = (Button) v.findViewById(R.id.btn_update_Ok);
        Button Cancel = (Button) v.findViewById(R.id.btn_update_Cancel);
        Button Install = (Button) v.findViewById(R.id.btn_update_install);
        TextView tv = (TextView) v.findViewById(R.id.textView1);
        dialogCloseButton = (ImageButton) v.findViewById(R.id.img_close2);
        dialogCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forced versions ignore the close icon.
                if (!version.isForce() && updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.dismiss();
                }
            }
        });
        llContainer.setDividerPadding(5);
        // With ";" each part becomes a numbered line, capped at three: "a;b;c;d" gives 1.a, 2.b
        // and 3.c. Without ";" the text is shown as is, with no number. The 40 px right padding
        // applies in both cases.
        if (version.getDescription().contains(";")) {
            String[] des = version.getDescription().split(";");
            for (int i = 0; i < des.length; i++) {
                TextView tvDes = new TextView(this);
                tvDes.setPadding(0, 0, 40, 0);
                tvDes.setText((i + 1) + "." + des[i]);
                tvDes.setTextSize(16);
                llContainer.addView(tvDes);
                if (i + 1 >= 3) {
                    break;
                }
            }
        } else {
            TextView tvDes = new TextView(this);
            tvDes.setPadding(0, 0, 40, 0);
            tvDes.setText(version.getDescription());
            tvDes.setTextSize(16);
            llContainer.addView(tvDes);
        }
        // Both branches show the size as the total size divided by 1024 twice and cast to int, so
        // 15,000,000 reads as 14. Wi-Fi and mobile differ only in wording and colour.
        if (!UpdateManager.isWifi(this)) {

            tv.setTextColor(ContextCompat.getColor(this, R.color.green_text));
            tv.setText("您现在正处于移动流量环境，更新可能会消耗"
                            + (int) (version.getTotal_size() / 1024 / 1024) + "M流量"
            );
        } else {
            tv.setText("您现在正处于wifi环境，更新可能会消耗"
                            + (int) (version.getTotal_size() / 1024 / 1024) + "M流量"
            );
            tv.setTextColor(ContextCompat.getColor(this, R.color.update_gprs));
        }
        Cancel.setVisibility(View.VISIBLE);
        Ok.setVisibility(View.VISIBLE);
        Install.setVisibility(View.GONE);

        Ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing in onGranted runs unless PermissionUtil reports the permission as
                // granted.
                PermissionUtil.requestPermission(new PermissionUtil.PermissionCallback.GrantedAction() {

                    @Override
                    public void onGranted() {

                        // Showing the popup before downloadApk means the progress views are
                        // assigned by the time progress is reported; the dialog is dismissed
                        // between the two.
                        showProgressPopup(version);
                        if (updateDialog != null && updateDialog.isShowing()) {
                            updateDialog.dismiss();
                        }

                        UpdateManager.getInstance().downloadApk(version.getApkUrl());
                    }
                });
            }
        });

        Cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (updateDialog != null && updateDialog.isShowing()) {
                    // A forced version keeps the dialog open on Cancel, so only Ok leads on.
                    if (!version.isForce()) {
                        updateDialog.dismiss();
                    }
                }


            }
        });

        updateDialog.show();
    }

    private void showProgressPopup(final VersionBean version) {
        final View v = View.inflate(this, R.layout.activity_updatenotice, null);
        // Full-window, non-focusable popup anchored at the centre of the content view's first
        // child.
        updateNoticePopup = new PopupWindow(
                v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        updateNoticePopup.showAtLocation(
                ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0),
                Gravity.CENTER, 0, 0);
        birdView = (TextView) v.findViewById(R.id.iv_bird);
        // Removes itself after the first layout, so the margins set later in onProgress cannot
        // move the recorded starting position.
        birdView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        birdWidth = birdView.getWidth();
                        birdLeft = birdView.getLeft();
                        birdTop = birdView.getTop();
                        birdBottom = birdView.getBottom();
                        birdView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);

                    }
                });
        progressBar = (SeekBar) v.findViewById(R.id.pgb_pro);
        progressBar.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Track length excludes both paddings and a further 20 px: a bar 640 wide
                        // with 30 px padding on each side gives 560.
                        progressTrackWidth = progressBar.getWidth()
                                - progressBar.getPaddingLeft()
                                - progressBar.getPaddingRight() - 20;
                        progressBar.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                    }
                });
        ImageButton ib = (ImageButton) v.findViewById(R.id.img_close3);
        ib.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A forced download popup cannot be closed here; onFinished, onError or onDestroy
                // dismisses it.
                if (!version.isForce()) {
                    if (updateNoticePopup != null
                            && updateNoticePopup.isShowing()) {
                        updateNoticePopup.dismiss();
                    }
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        if (channelId.equals("9910423")) {
            // 指定渠道才把当前页面从application的堆栈中移除
            XuePayApplication.getInstance().removeActivity(this);
        }
        // super.onBackPressed runs for every channel; only the removal from the application's list
        // depends on channelId.
        super.onBackPressed();
    }

}
