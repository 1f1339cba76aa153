/*
 * Runs FingerprintManager authentication and mirrors its progress on an icon, a status TextView
 * and the fallback button. Final outcomes are reported through Callback. startListening makes a
 * fresh CancellationSignal and calls authenticate, and stopListening cancels it and sets
 * mSelfCancelled so the resulting error callback stays silent. Help and failed readings show red
 * text that mResetErrorTextRunnable restores after a timeout. Errors call onError, and success
 * calls onAuthenticated after a short delay.
 */
package tech.lorvovio.android.id_guard;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    private static final long SUCCESS_DELAY_MILLIS = 100L;
    private static final long ERROR_TIMEOUT_MILLIS = 1300L;
    /**
     * 5 * 60 * 1000 = 300000 ms, so lockout messages stay five minutes instead of the usual 1300
     * ms.
     */
    private static final long ERROR_MUCH_TIME = 5 * 60 * 1000;

    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    private final Callback mCallback;

    private CancellationSignal mCancellationSignal;
    /**
     * True from stopListening until the next startListening, and checked in onAuthenticationError.
     */
    private boolean mSelfCancelled;

    private final Button mTryPassword;

    public interface Callback {
        void onAuthenticated();
        void onError();
    }

    public FingerprintUiHelper(FingerprintManager fingerprintManager, Button tryPassword, ImageView icon,
                               TextView errorTextView, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mTryPassword = tryPassword;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
    }

    /**
     * Returns true when the manager is null, no hardware is detected, or no fingerprint is
     * enrolled.
     */
    public boolean isFingerprintNotAvailable() {
        if (mFingerprintManager == null)
            return true;
        if (!mFingerprintManager.isHardwareDetected() || !mFingerprintManager.hasEnrolledFingerprints())
            return true;
        return false;
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (isFingerprintNotAvailable())
            return;
        // A cancelled CancellationSignal stays cancelled, so each session needs a new one.
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
        mIcon.setImageResource(R.drawable.ic_fp_40px);
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            // The flag is set before cancelling, so an error callback caused by this cancellation
            // is ignored.
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!mSelfCancelled) {
            showError(errString, errMsgId, true);
            mCallback.onError();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString, helpMsgId, false);
    }

    @Override
    public void onAuthenticationFailed() {
        // Passes code 0, which takes the default branch in showError, so the text resets after
        // 1300 ms.
        showError(mIcon.getResources().getString(R.string.fingerprintNotRecognized), 0, false);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Drops a pending reset so that it cannot overwrite the success text.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mIcon.setImageResource(R.drawable.ic_fingerprint_success);
        mErrorTextView.setTextColor(mErrorTextView.getResources().getColor(R.color.authenticationSuccessColor, null));
        mErrorTextView.setText(mErrorTextView.getResources().getString(R.string.authenticationSuccess));
        // The 100 ms delay lets the success state show before the callback dismisses the dialog.
        mIcon.postDelayed(mCallback::onAuthenticated, SUCCESS_DELAY_MILLIS);
    }

    private void showError(CharSequence error, int errMsgId, boolean fatal) {
        // Every error or help message reveals the fallback button.
        mTryPassword.setVisibility(View.VISIBLE);
        mIcon.setImageResource(R.drawable.ic_fingerprint_error);
        mErrorTextView.setText(error);
        mErrorTextView.setTextColor(mErrorTextView.getResources().getColor(R.color.dangerColor, null));
        // Only the latest timer survives. For example, with two failures one second apart, the
        // text resets 1300 ms after the second.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);

        // Fatal errors keep their message, since no reset is scheduled.
        if (fatal)
            return;

        switch (errMsgId) {
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
                mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_MUCH_TIME);
                break;
            default:
                mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
        }
    }

    /**
     * Restores the neutral gray prompt and the idle icon.
     */
    private final Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mErrorTextView.setTextColor(mErrorTextView.getResources().getColor(R.color.gray2, null));
            mErrorTextView.setText(mErrorTextView.getResources().getString(R.string.fingerprint));
            mIcon.setImageResource(R.drawable.ic_fp_40px);
        }
    };
}
