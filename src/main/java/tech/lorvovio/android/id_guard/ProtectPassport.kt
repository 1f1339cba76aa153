/*
 * Lets the user protect the main Passport with either biometrics or a master password. Both paths
 * call createPassport and then savePassport. The biometric path then starts an authentication
 * whose outcome arrives in onActivityResult. The password path asks for the password twice before
 * saving. A successful finish sets RESULT_OK and, when the activity was opened with the guide
 * intent, also starts Main2022. A failed or cancelled biometric authentication deletes the saved
 * passport from disk, and back navigation reports RESULT_CANCELED.
 */
package tech.lorvovio.android.id_guard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.button.MaterialButton
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.utils.hideKeyboard
import tech.lorvovio.android.id_guard.utils.hideOverlayWindows
import tech.lorvovio.android.id_guard.utils.makeAlertDialogBuilder
import tech.lorvovio.android.id_guard.utils.showAlertDialog
import tech.lorvovio.android.id_guard.utils.showKeyboard
import tech.lorvovio.android.id_guard.utils.showPositiveButton

class ProtectPassport: BaseActivity() {

    companion object {

        /**
         * Both factories set the same boolean extra, false here and true in makeGuideIntent.
         * onCompleteProtection reads it with false as the default.
         */
        fun makeIntent(context: Context?): Intent {
            return Intent(context, ProtectPassport::class.java).putExtra(isGuidingIntent, false)
        }

        fun makeGuideIntent(context: Context?): Intent {
            return Intent(context, ProtectPassport::class.java).putExtra(isGuidingIntent, true)
        }

        private const val isGuidingIntent = "isGuidingIntent"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.protect_passport)

        findViewById<RadioButton>(R.id.biometricRadioButton).setOnClickListener {
            val passwordLayout = findViewById<LinearLayout>(R.id.passwordLayout)
            // INVISIBLE rather than GONE keeps the hidden layout's space, so switching modes does
            // not move the other views.
            passwordLayout.visibility = View.INVISIBLE

            val biometricLayout = findViewById<LinearLayout>(R.id.biometricLayout)
            biometricLayout.visibility = View.VISIBLE

            val passwordEditText = findViewById<EditText>(R.id.passwordEditText)
            // The password field is hidden in biometric mode, so its keyboard is dismissed.
            hideKeyboard(passwordEditText)
        }

        findViewById<RadioButton>(R.id.passwordRadioButton).setOnClickListener {
            val biometricLayout = findViewById<LinearLayout>(R.id.biometricLayout)
            biometricLayout.visibility = View.INVISIBLE

            val passwordLayout = findViewById<LinearLayout>(R.id.passwordLayout)
            passwordLayout.visibility = View.VISIBLE

            val passwordEditText = findViewById<EditText>(R.id.passwordEditText)
            showKeyboard(passwordEditText)
        }

        findViewById<MaterialButton>(R.id.passwordOkButton).setOnClickListener {
            onPasswordOkButtonTouched()
        }
        findViewById<ImageButton>(R.id.biometricButton).setOnClickListener {
            onBiometricButtonTouched()
        }
    }

    override fun onStart() {
        super.onStart()
        // Overlay windows stay hidden while this screen is started and are restored in onStop.
        hideOverlayWindows(true)
    }

    override fun onStop() {
        super.onStop()
        hideOverlayWindows(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only authentication results are handled here; any other request code is passed to the
        // superclass.
        if (isAuthenticationResult(requestCode)) {
            if (resultCode == RESULT_OK) {
                onCompleteProtection()
            } else {
                // The passport was saved before authentication began, so a failed or cancelled
                // authentication removes it again.
                Passport.Companion.main.deleteFromDisk()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun onCompleteProtection() {
        val isGuideIntent = intent.getBooleanExtra(isGuidingIntent, false)
        if (isGuideIntent) {
            // The guide flow continues into the main screen. This activity finishes with RESULT_OK
            // in both cases.
            startActivity(Main2022.makeIntent(this))
        }
        setResult(RESULT_OK)
        finish()
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }

    private fun onBiometricButtonTouched() {
        Passport.Companion.main.createPassport()
        // If saving fails, the error dialog is shown and authentication is never started.
        if (!Passport.Companion.main.savePassport()) {
            showPassportError()
            return
        }

        startAuthentication()
    }

    private fun onPasswordOkButtonTouched() {
        val passwordEditText = findViewById<EditText>(R.id.passwordEditText)
        val password = passwordEditText.text.toString()
        // An empty password is ignored and gives the user no feedback.
        if (password.isEmpty()) {
            return
        }

        // The passport is created before confirmation, so a cancel or a mismatch leaves it created
        // but not saved.
        Passport.Companion.main.createPassport()
        val context = this@ProtectPassport
        val dialogView = View.inflate(context, R.layout.confirm_password_dialog, null)
        val confirmPasswordEditText = dialogView.findViewById<EditText>(R.id.confirmPasswordEditText)
        context.makeAlertDialogBuilder()
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm) { _, _ ->
                    context.hideKeyboard(confirmPasswordEditText)
                    val inputConfirmPassword = confirmPasswordEditText.text.toString()
                    // A mismatch only shows an alert, and the user must press OK again to retry.
                    if (inputConfirmPassword != password) {
                        context.showAlertDialog(R.string.passwordMismatch, R.string.setMasterPasswordCanRemember)
                    } else {
                        onConfirmPassword(password)
                    }
                }
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    context.hideKeyboard(confirmPasswordEditText)
                    dialog.dismiss()
                }
                .show()
        // Raises the keyboard for the confirmation field right after the dialog appears.
        context.showKeyboard(confirmPasswordEditText)
    }

    private fun onConfirmPassword(password: String) {
        if (!Passport.Companion.main.savePassport(password)) {
            showPassportError()
            return
        }

        // Reached only after the password save succeeds; the state of the biometrics switch is
        // passed on as the flag.
        Passport.Companion.main.enablePasswordAuthenticationWithBiometrics(
                findViewById<SwitchCompat>(R.id.useBiometricsSwitch).isChecked)
        onCompleteProtection()
    }

    private fun showPassportError(): AlertDialog {
        // The dialog is not cancelable, so the user must press the positive button to close it.
        return makeAlertDialogBuilder(R.string.securityError, R.string.securityChipUnavailable)
                .setCancelable(false)
                .showPositiveButton()
    }

}
