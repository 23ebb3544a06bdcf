/*
 * Runs one fingerprint check per foreground period: onResume starts authenticate with a fresh
 * CancellationSignal, and onPause cancels it. Success, a sensor error, the negative button and a
 * cancel all go through report, which delivers a single result to the hosting activity and
 * dismisses the dialog. A rejected finger only changes the message.
 */
package com.brameza.xuepay.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.support.v7.app.AlertDialog;

import brameza.commerce.R;

/**
 * Asks for a fingerprint and tells the activity that shows it whether the check passed. A failed
 * touch only asks again; an error, the cancel button or back report a failure.
 */
public class FingerprintDialogFragment extends DialogFragment {

    /** Implemented by the activity that shows the dialog. */
    public interface FingerprintCallback {
        void onFingerprintResult(boolean success);
    }

    /**
     * Rebuilt on every resume, because a CancellationSignal stays cancelled once cancel() has run.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Makes report one-shot: the first result wins and any later one is dropped.
     */
    private boolean reported;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fingerprint_title)
                .setMessage(R.string.fingerprint_hint)
                .setNegativeButton(R.string.fingerprint_cancel, (dialog, which) -> report(false))
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        cancellationSignal = new CancellationSignal();
        // The null crypto object and flags 0 mean the check only confirms an enrolled finger, with
        // no key bound to it.
        FingerprintManagerCompat.from(getActivity()).authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                report(true);
            }

            @Override
            public void onAuthenticationFailed() {
                ((AlertDialog) getDialog()).setMessage(getString(R.string.fingerprint_retry));
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                report(false);
            }
        }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sensor whenever the dialog leaves the foreground. The next onResume starts a
        // new check.
        cancellationSignal.cancel();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        report(false);
    }

    private void report(boolean success) {
        if (reported) {
            return;
        }
        reported = true;
        // An activity that does not implement the callback gets no result, but the dialog is still
        // dismissed.
        if (getActivity() instanceof FingerprintCallback) {
            ((FingerprintCallback) getActivity()).onFingerprintResult(success);
        }
        // Tolerates a result that arrives after the activity has saved its state.
        dismissAllowingStateLoss();
    }
}
