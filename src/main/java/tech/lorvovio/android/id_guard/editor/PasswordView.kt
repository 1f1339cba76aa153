/*
 * Editor row for a password field: an edit text and a text view, each with its own show/hide
 * toggle, plus a copy button and controls that generate a password or open
 * PasswordGeneratorDialog. Once editing is enabled, each text change writes the text to the bound
 * field and mirrors it into the dialog. It then starts a strength check against account text
 * supplied by onCollectAccountText. Generated passwords go through updatePassword, which sets the
 * edit text so the same text-change path rates them. Detaching shuts down the checker and
 * dismisses the dialog.
 */
package tech.lorvovio.android.id_guard.editor

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.google.android.material.textfield.TextInputLayout
import kotlinx.android.synthetic.main.editor_password_view.view.*
import tech.lorvovio.android.id_guard.ClearPasswordActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.utils.Clipboard
import tech.lorvovio.android.id_guard.utils.isNullOrEmpty

class PasswordView : EditorItemView {
    constructor(context: Context) : super(context, R.layout.editor_password_view)

    private var isEditTextPasswordVisible = false
    private var isTextViewPasswordVisible = false
    /**
     * Created on first access, with the field bound at that moment; every password it generates
     * goes through updatePassword.
     */
    private val passwordGeneratorDialog by lazy {
        PasswordGeneratorDialog(context, field).apply {
            onGeneratePassword = {
                updatePassword(it)
            }
        }
    }

    /**
     * False until the end of init, so text changes made during construction are ignored by
     * onPasswordTextChanged.
     */
    private var editEnabled = false

    val passwordChecker = PasswordChecker(context)

    /**
     * Supplies account text to compare against; when null, the check uses no account text.
     */
    var onCollectAccountText: (() -> List<String>)? = null

    private fun onPasswordTextChanged(context: Context, v: Editable?) {
        (context as? Activity)?.onUserInteraction()
        if (!isEditEnabled)
            return
        // Empty text only blanks the rating; field and dialog are not updated.
        if (v.isNullOrEmpty()) {
            passwordStrengthTextView.text = " "
            return
        }
        val passwordText = v.toString()
        field.value = passwordText
        passwordGeneratorDialog.setPassword(passwordText)
        // The threshold uses the generator's configured length, not the typed length. With length
        // 6 set, even a long typed password gets no rating.
        if (passwordGeneratorDialog.editorOptions.length <= 6) {
            passwordStrengthTextView.text = " "
            return
        }

        val collected = onCollectAccountText?.invoke() ?: emptyList()
        val accountTextList = collected.filter { it.isNotEmpty() }

        // Starting the check is deferred to a later main-loop turn instead of running inside the
        // TextWatcher callback.
        Handler(Looper.getMainLooper()).post {
            passwordStrengthTextView.setText(R.string.checkingPassword, R.color.poorPasswordColor)
            passwordChecker.startCheck(passwordText, accountTextList) { password, strength ->
                // Ignore results for text that has since been changed
                if (password == passwordText) {
                    passwordStrengthTextView.visibility = VISIBLE
                    // The strength pair is (colour, message), hence the swapped order.
                    passwordStrengthTextView.setText(strength.second, strength.first)
                }
            }
        }
    }

    init {
        editText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                onPasswordTextChanged(context, s)
            }

        })
        // Copies only non-empty text. onCopyPassword is posted to the view's queue, and the toast
        // follows about 300 ms later.
        copyPasswordButton.setOnClickListener {
           editText?.text?.let {
                val text = it.toString()
                if (text.isNotEmpty()) {
                    Clipboard.copySensitive(text)
                    editText?.post {
                        ClearPasswordActivity.onCopyPassword(text)
                    }
                    Handler(Looper.getMainLooper()).postDelayed({
                        Toast.makeText(context, R.string.clearClipboard, Toast.LENGTH_LONG).show()
                    }, 300)
                }
            }
        }
        // Shared by both text views. Returning false from onActionItemClicked leaves the copy to
        // the default handling, so the system copy happens before the posted onCopyPassword runs.
        val callback = object : ActionMode.Callback {
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                return true;
            }

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                if (item?.itemId == android.R.id.copy) {
                    // With no text, returns false and queues no follow-up.
                    val value = editText?.text?.toString() ?: return false
                    editText?.post {
                        ClearPasswordActivity.onCopyPassword(value)
                    }
                    Handler(Looper.getMainLooper()).postDelayed({
                        Toast.makeText(context, R.string.clearClipboard, Toast.LENGTH_LONG).show()
                    }, 300)
                }
                return false
            }

            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                return true
            }

            override fun onDestroyActionMode(mode: ActionMode?) {
            }
        }
        editText!!.customSelectionActionModeCallback = callback
        textView!!.customSelectionActionModeCallback = callback
        generatePasswordButton.setOnClickListener {
            // Uses the dialog's current options without showing the dialog.
            updatePassword(passwordGeneratorDialog.generateNewPassword())
        }
        passwordOptionsButton.setOnClickListener {
            passwordGeneratorDialog.show()
        }
        // Each toggle flips only its own view's masking.
        textViewLayout!!.setEndIconOnClickListener {
            isTextViewPasswordVisible = !isTextViewPasswordVisible
            updatePasswordVisibility(textViewLayout!!, isTextViewPasswordVisible)
        }
        textInputLayout!!.setEndIconOnClickListener {
            isEditTextPasswordVisible = !isEditTextPasswordVisible
            updatePasswordVisibility(textInputLayout!!, isEditTextPasswordVisible)
        }
        editEnabled = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        passwordChecker.shutdown()
        passwordGeneratorDialog.dismiss()
    }

    /**
     * Setting inputType can replace the typeface, so it is saved beforehand and restored after. An
     * explicit field.inputType wins; otherwise numeric fields get a numeric password type and
     * others a text password type.
     */
    override fun bind(field: SecretFieldEntry, isEditing: Boolean) {
        super.bind(field, isEditing)
        val typeFace = editText!!.typeface
        editText!!.inputType = field.inputType ?: if (this.field.isInputTypeNumeric)
            (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
            else
                (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        editText!!.typeface = typeFace
    }

    /**
     * Enabling shows the generator controls and, if the text view's password is revealed, reveals
     * the edit text's too; disabling only hides the controls.
     */
    override var isEditEnabled: Boolean
        get() = editEnabled
        set(value) {
            editEnabled = value
            super.isEditEnabled = value
            if (value) {
                generatePasswordLayout.visibility = View.VISIBLE
                if (isTextViewPasswordVisible) {
                    isEditTextPasswordVisible = true
                    updatePasswordVisibility(textInputLayout!!, isEditTextPasswordVisible)
                }
            } else {
                generatePasswordLayout.visibility = View.GONE
            }
        }

    private fun updatePasswordVisibility(textInputLayout: TextInputLayout, isPasswordVisible: Boolean) {
        // HideReturnsTransformationMethod shows the text plainly, while
        // PasswordTransformationMethod masks it.
        textInputLayout.editText!!.transformationMethod = if (isPasswordVisible)
            HideReturnsTransformationMethod.getInstance()
        else
            PasswordTransformationMethod.getInstance()
    }

    /**
     * Reveals the edit text so a new password is visible. setText then fires the TextWatcher,
     * which writes field again, mirrors the text to the dialog and rates it.
     */
    private fun updatePassword(password: String) {
        if (!isEditTextPasswordVisible) {
            isEditTextPasswordVisible = true
            updatePasswordVisibility(textInputLayout!!, isEditTextPasswordVisible)
        }
        field.value = password
        editText!!.setText(password)
    }
}
