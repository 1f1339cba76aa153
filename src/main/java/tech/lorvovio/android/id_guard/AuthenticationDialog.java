/*
 * Shows a non-cancelable dialog that asks the user to confirm their identity with a fingerprint
 * and offers the device credential screen as a fallback. onCreateView builds the view and a
 * FingerprintUiHelper that reports back through its Callback. mStage decides whether onResume
 * starts the sensor, and onPause always stops it. Both paths end in onAuthenticated, which
 * disables the buttons, runs the caller's Runnable and dismisses. title and message are read when
 * the view is built, and onAuthenticated is read only at success.
 */
package tech.lorvovio.android.id_guard;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class AuthenticationDialog extends DialogFragment
        implements FingerprintUiHelper.Callback {

    public enum Stage {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD
    }

    /**
     * Public hooks the caller sets. A null title or message falls back to a string resource, and a
     * null Runnable is skipped.
     */
    public Runnable onAuthenticated = null;
    public String title = null, message = null;

    /**
     * Starts at FINGERPRINT. goToBackup moves it to PASSWORD, and onResume checks it before
     * listening.
     */
    private Stage mStage = Stage.FINGERPRINT;
    private FingerprintManager.CryptoObject mCryptoObject;
    private FingerprintUiHelper mFingerprintUiHelper;

    private Button mCancelButton, mTryPasswordButton;

    /**
     * Request code for the device credential screen, compared in onActivityResult so that other
     * results are ignored.
     */
    private final int requestAuthentication = 241;

    public AuthenticationDialog() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the same object when the activity is recreated, so the
        // caller's title, message and Runnable are kept.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
        // Back and outside touches do not cancel the dialog; back is handled by the key listener
        // below instead.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns true for every key, so all key events are consumed, and only back dismisses.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK)
                dismiss();
            return true;
        });

        getDialog().setTitle(title != null ? title : getString(R.string.authentication));
        View v = inflater.inflate(R.layout.dialog_authentication, container, false);

        TextView promptDescription = v.findViewById(R.id.fingerprint_description);
        promptDescription.setText(message != null ? message : getString(R.string.authenticateToUse));

        KeyguardManager keyguardManager = (KeyguardManager) requireActivity().getSystemService(Context.KEYGUARD_SERVICE);
        // Without a secure lock screen neither method can confirm the user. The dialog dismisses
        // itself and offers the system screen for setting a new password.
        if (!keyguardManager.isKeyguardSecure()) {
            Activity activity = getActivity();
            dismissAllowingStateLoss();
            new MaterialAlertDialogBuilder(activity, R.style.MaterialAlertDialog_Rounded)
                    .setTitle(R.string.security)
                    .setMessage(R.string.setupDevicePassword)
                    .setPositiveButton(R.string.setupPassword, (dialog, which) -> {
                        activity.startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
                    })
                    .create().show();
        }

        mCancelButton = v.findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(view -> dismiss());
        mTryPasswordButton = v.findViewById(R.id.usePassword);
        mTryPasswordButton.setOnClickListener(view -> {
            // This intent is null when no secure lock screen exists, so the launch is skipped in
            // that case.
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.authentication), getString(R.string.authenticateToUse));
            if (intent != null)
                startActivityForResult(intent, requestAuthentication);
        });
        mFingerprintUiHelper = new FingerprintUiHelper(
                requireActivity().getSystemService(FingerprintManager.class),
                mTryPasswordButton,
                v.findViewById(R.id.fingerprint_icon),
                v.findViewById(R.id.fingerprint_status), this);

        // With no hardware or no enrolled fingerprint, the stage switches to PASSWORD at once, so
        // onResume never starts the sensor.
        if (mFingerprintUiHelper.isFingerprintNotAvailable())
            goToBackup();

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // User confirmed the device credential
        if (resultCode == Activity.RESULT_OK && requestCode == requestAuthentication)
            onAuthenticated();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once an error or a fallback has set PASSWORD, resuming does not restart the sensor.
        if (mStage == Stage.FINGERPRINT)
            mFingerprintUiHelper.startListening(mCryptoObject);
    }

    @Override
    public void onPause() { super.onPause(); mFingerprintUiHelper.stopListening(); }

    private void goToBackup() {
        mStage = Stage.PASSWORD;
        mFingerprintUiHelper.stopListening();
    }

    @Override
    public void onAuthenticated() {
        // Disabling both buttons stops a cancel or a second password attempt between success and
        // dismissal.
        mCancelButton.setEnabled(false);
        mTryPasswordButton.setEnabled(false);
        if (onAuthenticated != null)
            onAuthenticated.run();
        // Unlike dismiss, this does not throw if the fragment's state was already saved, for
        // example when a delayed callback arrives late.
        dismissAllowingStateLoss();
    }

    @Override
    public void onError() {
        goToBackup();
    }
}
