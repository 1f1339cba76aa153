/*
 * Activity that asks for a one-time password secret key for an app and account, then returns it to
 * the caller as an authentication URI. Callers start it with the intent from makeIntent, which
 * carries the labels shown at the top. On confirm, a non-blank key goes to
 * OtpHelper.buildAuthenticationUri with type "totp", and the result is sent back under
 * oneTimePasswordSecret with RESULT_OK. Blank input keeps the screen open with a toast, and
 * navigating up returns RESULT_CANCELED.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.OtpHelper
import tech.lorvovio.android.id_guard.utils.showKeyboard

class EnterOneTimePassword: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithActionBar(R.layout.enter_one_time_password, R.id.enterOneTimePasswordToolbar)

        // If an extra is absent, getStringExtra gives null and the TextView shows empty text.
        findViewById<TextView>(R.id.appNameTextView).setText(intent.getStringExtra(appNameKey))
        findViewById<TextView>(R.id.userNameTextView).setText(intent.getStringExtra(userNameKey))

        findViewById<MaterialButton>(R.id.confirmButton).setOnClickListener {
            val secret = findViewById<TextInputEditText>(R.id.secretKeyEditText).text.toString()

            // A key made only of whitespace counts as empty, e.g. "  " is rejected.
            if (secret.trim().isEmpty()) {
                Toast.makeText(this@EnterOneTimePassword, R.string.OTPEnterKey, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else {
                // The untrimmed text is encoded, so surrounding spaces stay in the secret.
                val otpauthUri = OtpHelper.buildAuthenticationUri(secret, "totp")
                // The result is set before finish so the caller receives it.
                setResult(RESULT_OK, Intent().putExtra(oneTimePasswordSecret, otpauthUri))

                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                // Toggles the soft keyboard, opened in onCreate by showKeyboard, before the
                // activity closes.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
                finish()
            }
        }

        // The key field gets the keyboard as soon as the screen opens.
        findViewById<TextInputEditText>(R.id.secretKeyEditText).apply {
            this@EnterOneTimePassword.showKeyboard(this)
            enableUserInteraction()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Marks the result as cancelled before the default up navigation runs.
        setResult(RESULT_CANCELED)
        return super.onSupportNavigateUp()
    }

    companion object {
        private const val appNameKey = "appName"
        private const val userNameKey = "account"
        /**
         * Public so callers can read the URI from the result intent.
         */
        const val oneTimePasswordSecret = "oneTimePasswordSecret"

        fun makeIntent(context: Context, appName: String, userName: String?): Intent {
            return Intent(context, EnterOneTimePassword::class.java).apply {
                putExtra(appNameKey, appName)
                // A null user name is stored as an empty string, so the extra is always present.
                putExtra(userNameKey, userName ?: "")
            }
        }
    }
}
