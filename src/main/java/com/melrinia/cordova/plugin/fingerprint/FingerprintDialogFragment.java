/*
 * Shows the fingerprint prompt for one decrypt and reports the outcome through an AuthCallback.
 * The caller fills DialogParams with the FingerprintManager, a CryptoObject, the texts and the
 * callback, and sets them and its package name before adding the fragment. A scan starts on every
 * onResume and is cancelled on every onPause, each with its own CancellationSignal. Success calls
 * the callback and then dismisses, the cancel button reports CANCELED, and system errors arrive as
 * TOO_MANY_ATTEMPTS or FAILED.
 */
package com.melrinia.cordova.plugin.fingerprint;

import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class FingerprintDialogFragment extends DialogFragment {

    /**
     * Sent when the user taps the cancel button.
     */
    private static final int CANCELED = 5;

    // errors reported to AuthCallback on authentication failure
    private static final int FAILED = 6;
    /**
     * 7 equals FingerprintManager.FINGERPRINT_ERROR_LOCKOUT. A lockout therefore reaches the
     * callback as TOO_MANY_ATTEMPTS, and every other system error as FAILED, except the one that
     * follows the dialog's own cancel.
     */
    private static final int TOO_MANY_ATTEMPTS = 7;

    /**
     * Signal for the scan now running, null while no scan runs; startListening replaces it and
     * stopListening clears it.
     */
    private CancellationSignal cancellationSignal;
    private String packageName;
    private DialogParams params;

    /**
     * The texts only affect display, but the manager, crypto object and callback must be set
     * before the dialog resumes, because startListening and the cancel button read them without
     * checks.
     */
    public static class DialogParams {
        private FingerprintManager.CryptoObject cryptoObject;
        private FingerprintManager fingerprintManager;
        private AuthCallback authCallback;
        private String title;
        private String cancelBtnTitle;
        private String description;

        public DialogParams(FingerprintManager fingerprintManager,
                            FingerprintManager.CryptoObject cryptoObject) {
            this.fingerprintManager = fingerprintManager;
            this.cryptoObject = cryptoObject;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getCancelBtnTitle() {
            return cancelBtnTitle;
        }

        public void setCancelBtnTitle(String cancelBtnTitle) {
            this.cancelBtnTitle = cancelBtnTitle;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public AuthCallback getAuthCallback() {
            return authCallback;
        }

        public void setAuthCallback(AuthCallback authCallback) {
            this.authCallback = authCallback;
        }

        public FingerprintManager getFingerprintManager() {
            return fingerprintManager;
        }

        public FingerprintManager.CryptoObject getCryptoObject() {
            return cryptoObject;
        }
    }

    public interface AuthCallback {
        void success(FingerprintManager.AuthenticationResult result);

        void error(int errCode);
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setParams(DialogParams params) {
        this.params = params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps params and the signal when the activity is recreated, since
        // nothing goes into the bundle. Not cancelable means back presses and outside touches do
        // not close the dialog.
        setRetainInstance(true);
        setCancelable(false);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are looked up by name in packageName, so setPackageName must run
        // before the view is created.
        View view = inflater.inflate(getResourceId("fingerprint_dialog", "layout"),
                container, false);

        Button cancelBtn = view.findViewById(getResourceId("cancel_button", "id"));
        // Without params, the layout's own texts stay in place.
        if (params != null) {
            getDialog().setTitle(params.getTitle());
            getDialog().getWindow().setGravity(Gravity.CENTER);
            cancelBtn.setText(params.getCancelBtnTitle());

            TextView descriptionTextView = view.findViewById(getResourceId("fingerprint_description", "id"));
            descriptionTextView.setText(params.getDescription());
        }

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling the signal first makes the system error that follows return early in
                // onAuthenticationError, so the callback gets CANCELED once and not FAILED as
                // well.
                stopListening();
                dismiss();
                params.authCallback.error(CANCELED);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new scan with the same CryptoObject, so a pause and resume scan
        // again rather than failing.
        startListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    public void startListening() {
        cancellationSignal = new CancellationSignal();
        // The callback keeps this local reference because, when the error arrives, the field may
        // already be null or replaced by a later scan.
        final CancellationSignal signal = cancellationSignal;
        // With a null handler the callbacks arrive on the main thread. onAuthenticationFailed is
        // not overridden, so a finger that does not match reaches no AuthCallback and the scan
        // continues.
        params.getFingerprintManager().authenticate(params.getCryptoObject(), cancellationSignal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        super.onAuthenticationError(errMsgId, errString);
                        // The error that follows this dialog's own cancel (button or pause) is no
                        // failure: the button reports CANCELED and a resume scans again.
                        if (signal.isCanceled()) return;
                        params.authCallback.error(
                                FingerprintManager.FINGERPRINT_ERROR_LOCKOUT == errMsgId ? TOO_MANY_ATTEMPTS : FAILED);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        params.authCallback.success(result);
                        // Dismissing pauses the fragment, and its stopListening then cancels a
                        // scan that has already finished.
                        dismiss();
                    }
                }, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in packageName.
     */
    private int getResourceId(String name, String type) {
        return getResources().getIdentifier(name, type, packageName);
    }

}
