/*
 * Settings screen for the gesture lock and fingerprint unlock, keyed by a school code and the
 * current user's number. onCreate styles the two switches, shows the fingerprint switch only when
 * hardware and enrolled prints exist, and sets each switch from stored state. Flipping a switch
 * changes nothing at once. Gesture changes go through CreateGestureActivity or
 * GestureLoginActivity and return in onActivityResult by request code (74 enable, 877 disable, 50
 * modify). Fingerprint changes open FingerprintDialogFragment and return in onFingerprintResult.
 * Each toggle handler returns early when the new switch value already matches stored state, so a
 * switch put back in code does not start another flow.
 */
package com.brameza.xuepay.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.brameza.xuepay.ui.dialog.FingerprintDialogFragment;
import com.brameza.xuepay.util.DensityUtil;
import com.brameza.xuepay.util.SettingsStore;
import com.brameza.xuepay.util.fingerprint.GestureFingerprintStore;

import brameza.commerce.R;
import brameza.commerce.net.AccountManager;
import brameza.commerce.domian.SplashContract;
import brameza.commerce.domian.SplashPresenter;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.views.BaseDaggerActivity;
import brameza.commerce.views.CreateGestureActivity;
import brameza.commerce.views.GestureLoginActivity;

public class LockSettingsActivity extends BaseDaggerActivity
        implements FingerprintDialogFragment.FingerprintCallback {

    @BindView(R.id.sc_lock_settings_gesture)
    SwitchCompat mGestureView;
    @BindView(R.id.sc_lock_settings_fingerprint)
    SwitchCompat mFingerprintView;
    @BindView(R.id.title_bar)
    ViewGroup mTitleBar;
    SplashContract gestureHelper;
    GestureFingerprintStore gestureFingerprintStore;
    SettingsStore settingsStore;

    @BindView(R.id.lock_settings_gesture_settings)
    TextView lock_settings_gesture_settings;

    /**
     * Together with schoolCode, this forms the key for every gesture and fingerprint lookup and
     * write.
     */
    private String schoolCode;
    private String userSno;
    /**
     * Records which way the fingerprint dialog was opened: true when turning off an enabled
     * fingerprint, false when turning it on. onFingerprintResult reads it to decide what success
     * or failure means.
     */
    private boolean fingerprintOn = false;
    /**
     * The thumb is square at this size. The track has the same height and 1.6 times the width. For
     * example, if dp2px returns 40, the track is Math.round(64.0) = 64 px wide.
     */
    private final int iconWidth = DensityUtil.dp2px(20.0F);
    private final int iconSize = iconWidth;
    private final int thumbSize = iconWidth;
    private final int trackWidth = Math.round(thumbSize * 1.6f);
    private int[] checkedStates = {android.R.attr.state_checked};
    /**
     * A negated attribute matches the "not checked" state in a StateListDrawable.
     */
    private int[] uncheckedStates = {-android.R.attr.state_checked};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xp_activity_lock_settings);
        ButterKnife.bind(this);
        gestureHelper = new SplashPresenter(this);
        gestureFingerprintStore = new GestureFingerprintStore(this);
        settingsStore = new SettingsStore();
        mTitleBar.setBackgroundColor(getPrimaryColor());

        // Each build call creates new drawables, so the two switches do not share drawable
        // objects.
        mFingerprintView.setTrackDrawable(buildTrackDrawable());
        mGestureView.setTrackDrawable(buildTrackDrawable());
        mFingerprintView.setThumbDrawable(buildThumbDrawable());
        mGestureView.setThumbDrawable(buildThumbDrawable());

        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(this);
        // Only ever shows the switch. Without hardware or enrolled prints it keeps the layout's
        // visibility.
        if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
            mFingerprintView.setVisibility(View.VISIBLE);
        }

        schoolCode = "9911600";
        userSno = AccountManager.getInstance().getCurrentUser().getUserSno();

        mGestureView.setChecked(gestureHelper.isGestureSet(schoolCode, userSno));
        mFingerprintView.setChecked(gestureFingerprintStore.isFingerprintEnabled(schoolCode, userSno));

        // The modify row is visible only while a gesture is stored.
        if (gestureHelper.isGestureSet(schoolCode, userSno)) {
            lock_settings_gesture_settings.setVisibility(View.VISIBLE);
        } else {
            lock_settings_gesture_settings.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean useSystemStatusBar() {
        return true;
    }

    @OnCheckedChanged(R.id.sc_lock_settings_gesture)
    void toggleGesture(CompoundButton v, boolean checked) {
        if (checked) {
            if (gestureHelper.isGestureSet(schoolCode, userSno)) {
                return;
            } else {
                Intent intent = new Intent(this, CreateGestureActivity.class);
                intent.putExtra("gesture_type", 0);
                // Request code 74 routes the result to the enable branch of onActivityResult.
                startActivityForResult(intent, 74);
            }
        } else {
            if (!gestureHelper.isGestureSet(schoolCode, userSno)) {
                return;
            } else {
                Intent intent = new Intent(this, GestureLoginActivity.class);
                intent.putExtra("gesture_type", 3);
                // Request code 877 routes the result to the disable branch, which puts the switch
                // back on unless the result is OK.
                startActivityForResult(intent, 877);
            }
        }
    }

    @OnClick(R.id.lock_settings_gesture_settings)
    void modifyGesture() {
        Intent intent = new Intent(this, GestureLoginActivity.class);
        intent.putExtra("gesture_type", 2);//modify
        // Request code 50 makes onActivityResult resync the switch from the gesture_status
        // preference, whatever the result code.
        startActivityForResult(intent, 50);

    }

    @OnCheckedChanged(R.id.sc_lock_settings_fingerprint)
    void toggleFingerprint(CompoundButton v, boolean checked) {
        if (checked) {
            if (gestureFingerprintStore.isFingerprintEnabled(schoolCode, userSno)) {
                return;
            } else {
                this.fingerprintOn = false;
                FingerprintDialogFragment fragment = new FingerprintDialogFragment();
                fragment.show(getSupportFragmentManager(), "FRAGMENT_FINGERPRINT");
            }
        } else {
            if (!gestureFingerprintStore.isFingerprintEnabled(schoolCode, userSno)) {
                return;
            } else {
                this.fingerprintOn = true;
                FingerprintDialogFragment fragment = new FingerprintDialogFragment();
                fragment.show(getSupportFragmentManager(), "FRAGMENT_FINGERPRINT");
            }
        }
    }

    @OnClick(R.id.iv_header_close)
    void cancel() {
        finish();
    }

    private Drawable buildThumbDrawable() {
        GradientDrawable on = new GradientDrawable();
        on.setShape(GradientDrawable.OVAL);
        on.setSize(iconWidth, iconSize);
        on.setColor(getPrimaryColor());

        GradientDrawable off = new GradientDrawable();
        off.setShape(GradientDrawable.OVAL);
        off.setStroke(1, 0xFFA1A1A1);
        off.setSize(iconWidth, iconSize);
        off.setColor(Color.WHITE);

        StateListDrawable thumbDrawable = new StateListDrawable();
        thumbDrawable.addState(checkedStates, on);
        thumbDrawable.addState(uncheckedStates, off);

        return thumbDrawable;
    }

    private Drawable buildTrackDrawable() {
        // Integer division happens before the float conversion. For example, 40 gives 20.0 and 45
        // gives 22.0, so the corners are fully rounded.
        float radius = thumbSize / 2;
        GradientDrawable on = new GradientDrawable();
        // 0x66 is alpha 102 of 255, which gives the primary colour at about 40% opacity for the
        // checked track.
        on.setColor(ColorUtils.setAlphaComponent(getPrimaryColor(), 0x66));
        on.setShape(GradientDrawable.RECTANGLE);
        on.setCornerRadius(radius);
        on.setSize(trackWidth, thumbSize);

        GradientDrawable off = new GradientDrawable();
        off.setColor(0xFFCCCCCC);
        off.setShape(GradientDrawable.RECTANGLE);
        off.setCornerRadius(radius);
        off.setSize(trackWidth, thumbSize);

        StateListDrawable thumbDrawable = new StateListDrawable();
        thumbDrawable.addState(checkedStates, on);
        thumbDrawable.addState(uncheckedStates, off);

        return thumbDrawable;
    }

    @Override
    public void onFingerprintResult(boolean success) {
        if (success) {
            gestureFingerprintStore.enableFingerprint(schoolCode, userSno);
            if (fingerprintOn) {
                mFingerprintView.setChecked(false);
                gestureFingerprintStore.disableFingerprint(schoolCode, userSno);
            } else {
                mFingerprintView.setChecked(true);
                gestureFingerprintStore.enableFingerprint(schoolCode, userSno);
            }
        } else {
            if (fingerprintOn) {
                mFingerprintView.setChecked(true);
                gestureFingerprintStore.enableFingerprint(schoolCode, userSno);
            } else {
                mFingerprintView.setChecked(false);
                gestureFingerprintStore.disableFingerprint(schoolCode, userSno);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result sets gesture_status, turns the switch on and shows the modify row. A cancel
        // shows a toast and turns the switch off. Any other result also turns it off.
        if (requestCode == 74) {
            //开启手势密码
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    PrefsUtils.putBoolean("gesture_status", true);
                    mGestureView.setChecked(true);
                    PrefsUtils.putBoolean("gesture_status", true);
                    lock_settings_gesture_settings.setVisibility(View.VISIBLE);
                }
                break;
                case Activity.RESULT_CANCELED: {
                    Toast.makeText(this, R.string.create_gesture_cancel, Toast.LENGTH_SHORT).show();
                    mGestureView.setChecked(false);
                }
                break;
                default: {
                    mGestureView.setChecked(false);
                }
                break;
            }

        }

        //关闭手势密码
        if(requestCode==877){
            // Any result other than OK, cancel included, keeps the stored gesture and turns the
            // switch back on. Only OK clears the preference, the row and the stored gesture.
            if(resultCode!=Activity.RESULT_OK){
                mGestureView.setChecked(true);
            }else{
                PrefsUtils.putBoolean("gesture_status", false);
                lock_settings_gesture_settings.setVisibility(View.GONE);
                gestureHelper.clearGesture(schoolCode, userSno);
            }
        }

        if(requestCode==50){
            // The result code is ignored here. The switch simply follows the stored gesture_status
            // flag.
            if(PrefsUtils.getBoolean("gesture_status")){
                mGestureView.setChecked(true);
            }else{
                mGestureView.setChecked(false);
            }

        }

        // The base class handles the result only after all three branches have run.
        super.onActivityResult(requestCode, resultCode, data);

    }
}
