/*
 * Unlocks Passport.main and reports the outcome through the activity result. If a master password
 * is set, the user types it or uses biometrics to release the stored password. Otherwise a
 * biometric prompt loads the passport directly. A successful unlock sets RESULT_OK and finishes.
 * In request-password mode the typed password is also handed back, the biometric switch is locked,
 * and no biometric prompt opens on its own. Overlay windows are hidden while the screen is
 * visible. If loading reports that the device secret key changed, a dialog that cannot be
 * dismissed offers only to exit the process.
 */
package tech.lorvovio.android.id_guard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.button.MaterialButton
import tech.lorvovio.android.id_guard.model.DeviceSecretKeyChangedException
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.model.PasswordErrorPolicy
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.NoAutofillTextInputEditText
import tech.lorvovio.android.id_guard.utils._assert
import tech.lorvovio.android.id_guard.utils.hideOverlayWindows
import tech.lorvovio.android.id_guard.utils.makeAlertDialogBuilder
import tech.lorvovio.android.id_guard.utils.showAlertDialog
import tech.lorvovio.android.id_guard.utils.showKeyboard
import kotlin.system.exitProcess

class Authenticator : BaseActivity() {
    companion object {
        private const val requestPasswordName = "requestPassword"

        /**
         * With isCancelable false, onBackPressed ignores the back key, so the user cannot leave
         * without authenticating.
         */
        fun makeIntent(context: Context, isCancelable: Boolean = true): Intent =
            Intent(context, Authenticator::class.java).putExtra(
                "isCancelable",
                isCancelable
            )

        /**
         * Puts the activity in request-password mode, which isRequestingPassword reads back from
         * the intent on each call.
         */
        fun makeRequestPasswordIntent(context: Context): Intent =
            Intent(context, Authenticator::class.java).putExtra(
                requestPasswordName,
                true
            )
    }

    override val tag: String = "Authenticator"

    private fun isRequestingPassword(): Boolean =
        intent.getBooleanExtra(requestPasswordName, false)

    private var isCancelable = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.authenticator)
        findViewById<ImageView>(R.id.appLogoImageView).clipToOutline = true

        // A passport must already exist before this screen is started.
        _assert(Passport.main.hasPassport())

        isCancelable = intent.getBooleanExtra("isCancelable", true)

        // A master password takes precedence: the biometric-only layout is used only when no
        // master password is set.
        if (Passport.main.isMasterPasswordProtected) {
            findViewById<LinearLayout>(R.id.passwordAuthenticationLayout).visibility = View.VISIBLE
            findViewById<MaterialButton>(R.id.passwordAuthenticationButton).setOnClickListener {
                onAuthenticatePassword()
            }
            // Only the keyboard's done action starts authentication and is reported as handled;
            // other actions return false and get default handling.
            findViewById<NoAutofillTextInputEditText>(R.id.passwordEditText).setOnEditorActionListener { v, actionId, event ->
                val isHandled = actionId == EditorInfo.IME_ACTION_DONE
                if (isHandled)
                    onAuthenticatePassword()
                return@setOnEditorActionListener isHandled
            }
            findViewById<MaterialButton>(R.id.forgotPasswordButton).setOnClickListener {
                onForgotPasswordButtonClicked()
            }
            // Starts from the stored setting. Its value is applied only after a successful
            // password unlock outside request-password mode.
            findViewById<SwitchCompat>(R.id.useBiometricsSwitch).isChecked =
                Passport.main.isMasterPasswordProtectionWithBiometricsEnabled

            if (isRequestingPassword())
                // In request-password mode the switch value is never applied, so it is disabled
                // rather than left to look editable.
                findViewById<SwitchCompat>(R.id.useBiometricsSwitch).isEnabled = false

            findViewById<ImageButton>(R.id.disabledPasswordWithBiometricsButton).isEnabled = false
            findViewById<ImageButton>(R.id.passwordWithBiometricsButton).setOnClickListener {
                onPasswordWithBiometricsButtonClicked()
            }

            var needShowKeyboard = true
            // Opens the biometric prompt at once, so the keyboard is held back while that dialog
            // covers the screen.
            if (Passport.main.isMasterPasswordProtectedWithBiometrics && !isRequestingPassword()) {
                findViewById<ImageButton>(R.id.passwordWithBiometricsButton).visibility =
                    View.VISIBLE
                onPasswordWithBiometricsButtonClicked()
                needShowKeyboard = false
            } else {
                findViewById<ImageButton>(R.id.passwordWithBiometricsButton).visibility =
                    View.INVISIBLE
                findViewById<ImageButton>(R.id.disabledPasswordWithBiometricsButton).visibility =
                    View.VISIBLE
            }

            if (needShowKeyboard)
                showKeyboard(findViewById<NoAutofillTextInputEditText>(R.id.passwordEditText))
        } else {
            if (Passport.main.isBiometricProtected) {
                findViewById<RelativeLayout>(R.id.biometricAuthenticationLayout).visibility =
                    View.VISIBLE
                findViewById<ImageButton>(R.id.biometricAuthenticationButton).setOnClickListener {
                    onAuthenticateBiometrics()
                }
                onAuthenticateBiometrics()
            } else {
                // With neither protection set, no layout is made visible and the screen stays open
                // without a way to authenticate.
                Log.e(tag, "Passport is not protected, cannot authenticate user.")
            }
        }
    }

    override fun startTimer() {
        // Do not start timer in this activity
    }

    override fun onStart() {
        super.onStart()
        // Paired with hideOverlayWindows(false) in onStop, so overlays are hidden only while this
        // screen is visible.
        hideOverlayWindows(true)
    }

    override fun onStop() {
        super.onStop()
        hideOverlayWindows(false)
    }

    private fun onPasswordWithBiometricsAuthenticated() {
        try {
            // A false result falls back to the password. The working biometrics button is swapped
            // for the disabled one, so it cannot be retried on this screen.
            if (Passport.main.loadPassportFromBiometricsForPasswordProtection()) {
                // Success
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                // Failed and prompt user to input password
                findViewById<ImageButton>(R.id.passwordWithBiometricsButton).visibility =
                    View.INVISIBLE
                findViewById<ImageButton>(R.id.disabledPasswordWithBiometricsButton).visibility =
                    View.VISIBLE
                showAlertDialog(
                    R.string.biometricAuthentication,
                    R.string.failedAndTryPasswordAuthentication
                )
            }
        } catch (ex: DeviceSecretKeyChangedException) {
            // The dialog cannot be dismissed, and its only button ends the process with status 0.
            // The same handling is repeated in the other two unlock paths.
            makeAlertDialogBuilder(
                R.string.securityError,
                R.string.deviceSecurityChipChanged
            )
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { _, _ ->
                    exitProcess(0)
                }
                .show()
        }
    }

    private fun onPasswordWithBiometricsButtonClicked() {
        // A new dialog is made on each click, and its callback is set before show so that it is in
        // place when authentication succeeds.
        val dialog = AuthenticationDialog()
        dialog.onAuthenticated = Runnable {
            onPasswordWithBiometricsAuthenticated()
        }
        dialog.show(this.supportFragmentManager, "authenticationDialog")
    }

    private fun onForgotPasswordButtonClicked() {
        val guideDialog = ForgotPasswordGuideDialog(this)
        guideDialog.show()
    }

    /**
     * This function will call AuthenticationDialog to start a biometrics authentication.
     */
    private fun onAuthenticateBiometrics() {
        val dialog = AuthenticationDialog()
        dialog.onAuthenticated = Runnable {
            try {
                // On failure this only logs the error and stays on screen, so the user can try
                // again with the biometric button.
                if (Passport.main.loadPassport()) {
                    // Success
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    // Failed to load passport
                    Log.e(tag, "Failed to load passport!")
                }
            } catch (ex: DeviceSecretKeyChangedException) {
                makeAlertDialogBuilder(
                    R.string.securityError,
                    R.string.deviceSecurityChipChanged
                )
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        exitProcess(0)
                    }
                    .show()
            }
        }
        dialog.show(this.supportFragmentManager, "authenticationDialog")
    }

    /**
     * This function will try to unlock passport with input password.
     */
    private fun onAuthenticatePassword() {
        val masterPassword =
            findViewById<NoAutofillTextInputEditText>(R.id.passwordEditText).text.toString()
        // Empty input is ignored: no unlock is tried and no error message is shown.
        if (masterPassword.isEmpty()) {
            return
        }
        try {
            if (Passport.main.loadPassport(masterPassword)) {
                // Passport unlocked successfully
                if (isRequestingPassword()) {
                    // The password is returned in the same intent that started the activity, under
                    // "password".
                    intent.putExtra("password", masterPassword)
                    setResult(Activity.RESULT_OK, intent)
                } else {
                    setResult(Activity.RESULT_OK)
                    // The switch choice is saved only on this path, after the password has been
                    // proven correct.
                    Passport.main.enablePasswordAuthenticationWithBiometrics(
                        findViewById<SwitchCompat>(R.id.useBiometricsSwitch).isChecked
                    )
                }
                finish()
            } else {
                // This password is incorrect
                showPasswordError()
            }
        } catch (ex: DeviceSecretKeyChangedException) {
            makeAlertDialogBuilder(
                R.string.securityError,
                R.string.deviceSecurityChipChanged
            )
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { _, _ ->
                    exitProcess(0)
                }
                .show()
        }
    }

    private fun showPasswordError() {
        // The message is filled with the error count and the attempts left, both read after the
        // failed try: 3 errors out of a maximum of 5 shows 3 and 2.
        findViewById<TextView>(R.id.errorMessageTextView).text =
            String.format(
                getString(R.string.incorrectMasterPassword),
                PasswordErrorPolicy.passwordErrorCount,
                PasswordErrorPolicy.maxErrorCount - PasswordErrorPolicy.passwordErrorCount
            )
        startCountDown(PasswordErrorPolicy.timeToAuthenticatePassword)
    }

    private fun startCountDown(time: Int) {
        // A wait of zero or less starts no timer, so the error message stays as it is.
        if (time < 1)
            return
        // For a wait of 30 the timer runs 30000 ms and ticks each second. Because
        // millisUntilFinished is floored to whole seconds, the message counts down from about 30
        // to 1 and is cleared in onFinish.
        object : CountDownTimer((time * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.errorMessageTextView).text =
                    String.format(
                        getString(R.string.waitForPasswordMessage),
                        millisUntilFinished / 1000
                    )
            }

            override fun onFinish() {
                findViewById<TextView>(R.id.errorMessageTextView).text = ""
            }
        }.start()
    }

    override fun onBackPressed() {
        // Returns without setting a result or finishing, so the activity stays open.
        if (!isCancelable)
            return
        // The caller is told the unlock was cancelled before the default back handling closes the
        // activity.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }
}
