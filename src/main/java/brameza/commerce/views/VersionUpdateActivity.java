/*
 * Checks whether a newer app version exists and, if so, walks the user through updating it.
 * onCreate initialises UpdateManager and calls checkVersion, which fetches a VersionBean and
 * stores it in version. downloadUpdate then hands its version code to
 * UpdateManager.startUpdateCheck, whose listener drives the rest of the flow. onNeedUpdate opens
 * the update dialog, and accepting it (once permission is granted) swaps the dialog for a
 * full-screen progress popup and starts the APK download. Progress callbacks move the percentage
 * label along the seek bar, using geometry that the popup's layout listeners record in shared
 * fields; onFinished, onError and onDestroy close the windows.
 */
package brameza.commerce.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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

import brameza.commerce.R;
import brameza.commerce.model.VersionBean;
import brameza.commerce.net.AppConfigManager;
import brameza.commerce.net.ResponseCallback;
import brameza.commerce.utils.NetworkUtils;
import brameza.commerce.utils.PermissionUtil;
import brameza.commerce.utils.ToastUtils;
import brameza.commerce.utils.UpdateManager;

public class VersionUpdateActivity extends BaseActivity {
    
    
    /**
     * Set by the version request callback before downloadUpdate reads its version code. It stays
     * null if the request fails, and then no update check starts.
     */
    private VersionBean version = null;

    private ImageButton dialogCloseButton;
    private Dialog updateDialog;
    private PopupWindow updateNoticePopup;
    private SeekBar progressBar;
    private TextView birdView;
    /**
     * Usable pixel length of the seek bar track, measured once after the popup's first layout; it
     * is 0 until then.
     */
    private int progressTrackWidth;
    /**
     * Position of the percentage label captured at the popup's first layout. onProgress shifts
     * birdLeft right by a share of progressTrackWidth and reuses birdTop and birdBottom as the top
     * and bottom margins.
     */
    protected int birdLeft, birdTop, birdBottom, birdWidth;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_update);
        
        // Initialised before checkVersion, because the version callbacks go on to call
        // UpdateManager.getInstance().
        UpdateManager.init(this);
        
        checkVersion();
    }
    
    private void checkVersion() {
        // Without a network no request is sent and no update flow starts; the user only sees a
        // toast.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(this, R.string.err_network_unaviliable);
            return;
        }
        // 仅指定渠道直接请求版本信息
        if ("9911600".equals("9910070")) {
            AppConfigManager.getInstance().requestVersion(new ResponseCallback() {

                @Override
                public void onResult(int requestType, int result, Object returnObj) {
                    // Result 0 means success with a VersionBean in returnObj; any other value is
                    // treated as an error, and returnObj's text is toasted.
                    if (result == 0) {
                        version = (VersionBean) returnObj;
                        downloadUpdate();
                    } else {
                        ToastUtils.show(VersionUpdateActivity.this, returnObj.toString());
                    }
                }
            });
        } else {
            AppConfigManager.getInstance().requestVersionCached(new ResponseCallback() {

                @Override
                public void onResult(int requestType, int result, Object returnObj) {
                    if (result == 0) {
                        version = (VersionBean) returnObj;
                        downloadUpdate();
                    } else {
                        ToastUtils.show(VersionUpdateActivity.this, returnObj.toString());
                    }
                }
            });
        }
        
    }
    private void downloadUpdate() {

        // onProgress does nothing until showProgressPopup has assigned progressBar and birdView,
        // so progress reported before the popup exists is dropped.
        UpdateManager.getInstance().startUpdateCheck(
                version.getVersionCode(), new UpdateManager.UpdateListener() {

                    @Override
                    public void onProgress(int percent) {
                        if (progressBar != null && birdView != null) {
                            progressBar.setProgress(percent);
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            // Integer math, multiplying first: birdLeft 30, track 600 and percent
                            // 45 give a left margin of 30 + 27000 / 100 = 300. Before the layout
                            // listeners fire, both values are 0 and the label stays at the left
                            // edge.
                            lp.setMargins(birdLeft + progressTrackWidth * percent / 100,
                                    birdTop, 0, birdBottom);
                            birdView.setText(percent+"%");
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
                        // An error is toasted only while the progress popup is up; errors raised
                        // before any download starts produce no message here.
                        if (updateNoticePopup != null
                                && updateNoticePopup.isShowing()) {
                            updateNoticePopup.dismiss();
                            ToastUtils.show(VersionUpdateActivity.this, R.string.err_network_unaviliable);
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

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy so the update check stops calling into a destroyed
        // activity, and no dialog or popup window outlives it.
        UpdateManager.getInstance().release();
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
        if (updateNoticePopup != null) {
            updateNoticePopup.dismiss();
        }

        super.onDestroy();
    }
    
    private void showUpdateDialog(final VersionBean version) {
        final View v = View.inflate(this, R.layout.dialog_update, null);
        updateDialog = new Dialog(this, R.style.Theme_Light_Dialog);
        // Together with the key listener, this keeps the dialog open until a button acts. Only Ok
        // dismisses it for every version; Cancel and the close icon dismiss it only for non-forced
        // ones.
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            @Override
            public boolean onKey(DialogInterface dialog, int key, KeyEvent event) {
                // Consuming non-repeated back key events stops the back key from cancelling the
                // dialog.
                return key == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0;
            } });
        Display display = this.getWindowManager().getDefaultDisplay();
        // The content is sized to the full display in pixels, so the dialog layout covers the
        // screen.
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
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
                // A forced version ignores the close icon, leaving Ok as the only way forward.
                if (!version.isForce()&&updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.dismiss();
                }
            }
        });
        llContainer.setDividerPadding(5);
        // A description with ";" becomes one numbered line per part, at most three. Without ";" it
        // is shown as a single line prefixed "1.".
        if (version.getDescription().contains(";")) {
            // split drops trailing empty strings, so "a;" yields the single line "1.a". "a;b;c;d"
            // yields 1.a, 2.b and 3.c, then stops once i + 1 reaches 3.
            String[] des = version.getDescription().split(";");
            for (int i = 0 ; i < des.length; i++) {
                TextView tvDes = new TextView(this);
                tvDes.setText((i + 1) + "." + des[i]);
                tvDes.setTextSize(16);
                llContainer.addView(tvDes);
                if (i + 1 >= 3) {
                    break;
                }
            }
        } else {
            TextView tvDes = new TextView(this);
            tvDes.setText("1." + version.getDescription());
            tvDes.setTextSize(16);
            llContainer.addView(tvDes);
        }
        
        
        // Off Wi-Fi, the hint shows the download size: the total size divided by 1024 twice and
        // cast to int, so 15,000,000 reads as 14. On Wi-Fi only the colour changes, and the
        // layout's own text remains.
        if (!UpdateManager.isWifi(this)) {
            
            tv.setTextColor(ContextCompat.getColor(this, R.color.green_text));
            tv.setText("您现在正处于移动流量环境，更新可能会消耗"
                    + (int) (version.getTotal_size() / 1024 / 1024) + "M流量"
            );
        } else {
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
                        
                        // The popup is shown before downloadApk so that progress callbacks find
                        // progressBar and birdView already assigned. The dialog is dismissed in
                        // between.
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
                     // A forced version keeps the dialog open on Cancel as well.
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
        // Not focusable; sized to fill the window and anchored at the centre of the content view's
        // first child.
        updateNoticePopup = new PopupWindow(
                v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        updateNoticePopup.showAtLocation(
                ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0),
                Gravity.CENTER, 0, 0);
        birdView = (TextView) v.findViewById(R.id.iv_bird);
        // One-shot listener: it records the label's laid-out position, then removes itself.
        // Without that, later layouts triggered by setLayoutParams in onProgress would overwrite
        // the starting point.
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
                        // Width minus both paddings minus a further 20 px: a bar 700 wide with 40
                        // px padding on each side gives 600.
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
                // For a forced version the popup cannot be closed by hand; it goes away on
                // onFinished, onError or onDestroy.
                if (!version.isForce()) {
                    if (updateNoticePopup != null
                            && updateNoticePopup.isShowing()) {
                        updateNoticePopup.dismiss();
                    }
                }
                }
            });
        
    }
}
