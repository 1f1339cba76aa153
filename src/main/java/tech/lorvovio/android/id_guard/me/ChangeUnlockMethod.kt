/*
 * Lets the user switch the passport's unlock method to biometrics or to a confirmed password,
 * after first proving identity. Start-up wires both option layouts and then resolves
 * authentication, either from an intent extra, from the master password screen's result, or
 * through startAuthentication. The isAuthenticated flag gates both action handlers. Each change
 * runs as snapshot, save, then either removeSnapshot on success or cancelProtectionChange on
 * failure, and the activity returns RESULT_OK only after a successful save.
 */
package tech.lorvovio.android.id_guard.me

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.button.MaterialButton
import tech.lorvovio.android.id_guard.AuthenticationDialog
import tech.lorvovio.android.id_guard.Authenticator
import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.utils.hideKeyboard
import tech.lorvovio.android.id_guard.utils.hideOverlayWindows
import tech.lorvovio.android.id_guard.utils.showKeyboard
import tech.lorvovio.android.id_guard.utils.makeAlertDialogBuilder
import tech.lorvovio.android.id_guard.utils.showAlertDialog

class ChangeUnlockMethod : BaseActivity() {
  /**
   * Stays false until identity is proven; while false, both the password OK button and the
   * biometric button do nothing.
   */
  private var isAuthenticated = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentViewWithActionBar(R.layout.protect_passport, 2131362701)

    initBiometricLayout()
    initPasswordLayout()

    // Set to true only by makeIntentAfterUnlocked; when present, no authentication is requested at
    // all.
    isAuthenticated = intent.getBooleanExtra("isAuthenticated", false)
    if (isAuthenticated) {
      return
    }

    // A master-password passport must re-enter that password, whose result arrives in
    // onActivityResult; otherwise startAuthentication runs instead.
    if (Passport.main.isMasterPasswordProtected)
      startActivityForResult(Authenticator.makeRequestPasswordIntent(this), 1001)
    else
      startAuthentication()
  }

  override fun onStart() {
    super.onStart()
    hideOverlayWindows(true)
  }

  override fun onStop() {
    super.onStop()
    hideOverlayWindows(false)
    // Once authenticated, leaving the screen abandons the change, so returning from the background
    // never finds an unlocked editor still open.
    if (isAuthenticated) {
      setResult(Activity.RESULT_CANCELED)
      finish()
    }
  }

  override fun onSupportNavigateUp(): Boolean {
    // Going up reports RESULT_CANCELED so the caller treats it as no change.
    setResult(Activity.RESULT_CANCELED)
    return super.onSupportNavigateUp()
  }

  private fun initBiometricLayout() {
    findViewById<RadioButton>(R.id.biometricRadioButton).setOnClickListener {
      findViewById<LinearLayout>(R.id.biometricLayout).visibility = View.VISIBLE
      findViewById<LinearLayout>(R.id.passwordLayout).visibility = View.GONE
      hideKeyboard(findViewById<EditText>(R.id.passwordEditText))
    }
    findViewById<ImageButton>(R.id.biometricButton).setOnClickListener { onBiometricButtonTouch() }
  }

  private fun initPasswordLayout() {
    findViewById<RadioButton>(R.id.passwordRadioButton).setOnClickListener {
      findViewById<LinearLayout>(R.id.biometricLayout).visibility = View.GONE
      findViewById<LinearLayout>(R.id.passwordLayout).visibility = View.VISIBLE
      showKeyboard(findViewById<EditText>(R.id.passwordEditText))
    }
    findViewById<MaterialButton>(R.id.passwordOkButton).setOnClickListener { onPasswordOkButtonClick() }
  }

  private fun onPasswordOkButtonClick() {
    // An empty password field is ignored silently, with no dialog and no message.
    if (!isAuthenticated) return
    if (findViewById<EditText>(R.id.passwordEditText).text.isEmpty()) return

    val password = findViewById<EditText>(R.id.passwordEditText).text.toString()

    val ctx: Context = this
    // A non-cancelable dialog asks for the password a second time. The change is saved only when
    // both entries match exactly.
    View.inflate(ctx, R.layout.confirm_password_dialog, null).also { view ->
      ctx.makeAlertDialogBuilder()
        .setView(view)
        .setCancelable(false)
        .setPositiveButton(R.string.confirm) { _, _ ->
          ctx.hideKeyboard(view.findViewById<EditText>(R.id.confirmPasswordEditText))

          val checkPassword = view.findViewById<EditText>(R.id.confirmPasswordEditText).text.toString()
          // On a mismatch the dialog closes after showing the toast and nothing is saved; the user
          // must press OK again to retry.
          if (checkPassword != password) {
            Toast.makeText(ctx, R.string.setMasterPasswordCanRemember, Toast.LENGTH_SHORT).show()
          } else {
            onConfirmPassword(password)
          }
        }
        .setNegativeButton(R.string.cancel) { _, _ ->
          ctx.hideKeyboard(view.findViewById<EditText>(R.id.confirmPasswordEditText))
        }
        .create()
        .show()
      // Runs right after show() so the confirmation field gets the keyboard at once.
      ctx.showKeyboard(view.findViewById<EditText>(R.id.confirmPasswordEditText))
    }
  }

  private fun onBiometricButtonTouch() {
    if (!isAuthenticated) return
    AuthenticationDialog().also { dialog ->
      dialog.onAuthenticated = Runnable {
        // The snapshot is taken before saving, so cancelChangeUnlockMethod has a state to restore
        // if saveProtectionChange returns false.
        if (beginChangeUnlockMethod() && Passport.main.saveProtectionChange()) {
          endChangeUnlockMethod()
        } else {
          cancelChangeUnlockMethod()
        }
      }
    }.show(supportFragmentManager, "authenticationDialog")
  }

  private fun onConfirmPassword(password: String) {
    if (beginChangeUnlockMethod() && Passport.main.saveProtectionChange(password)) {
      // The biometrics switch is read and applied only after the password has been saved.
      Passport.main.enablePasswordAuthenticationWithBiometrics(findViewById<SwitchCompat>(R.id.useBiometricsSwitch).isChecked)
      endChangeUnlockMethod()
    } else {
      cancelChangeUnlockMethod()
    }
  }

  private fun beginChangeUnlockMethod(): Boolean {
    // backup passport settings for changing unlock method
    // TODO: Check result of makeSnapshot.
    Passport.main.makeSnapshot()
    // Always returns true, whatever makeSnapshot does.
    return true
  }

  private fun cancelChangeUnlockMethod() {
    // Rolls back to the snapshot taken in beginChangeUnlockMethod, then tells the user the change
    // failed; the activity stays open.
    Passport.main.cancelProtectionChange()
    showAlertDialog(0, R.string.passportChangeError)
  }

  private fun endChangeUnlockMethod() {
    Toast.makeText(this, R.string.successfullyChangedUnlockMethod, Toast.LENGTH_SHORT).show()
    // clear backup passport settings for changing unlock method
    Passport.main.removeSnapshot()
    // Runs after the snapshot is cleared, just before RESULT_OK is set and the activity finishes.
    FindBackMasterPasswordSetup.resetMasterPasswordKey()
    setResult(Activity.RESULT_OK)
    finish()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // A failed or cancelled authentication closes the screen with RESULT_CANCELED. Other request
    // codes go to the superclass.
    if (isAuthenticationResult(requestCode)) {
      if (resultCode == Activity.RESULT_OK) {
        isAuthenticated = true
      } else {
        setResult(Activity.RESULT_CANCELED)
        finish()
      }
      return
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  companion object {
    val TAG = ChangeUnlockMethod::class.simpleName
    fun makeIntent(context: Context) = Intent(context, ChangeUnlockMethod::class.java)
    /**
     * For callers that have already unlocked the passport; it skips the authentication step in
     * onCreate.
     */
    fun makeIntentAfterUnlocked(context: Context): Intent {
      return Intent(context, ChangeUnlockMethod::class.java)
        .putExtra("isAuthenticated", true)
    }
  }
}
