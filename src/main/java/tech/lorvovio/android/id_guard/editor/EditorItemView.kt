/*
 * Base editor row that holds two text pairs from its layout: an editable editText inside
 * textInputLayout and a display-only textView inside textViewLayout. bind copies the same hint,
 * value and icon into both pairs, and isEditEnabled shows exactly one of them. Extension
 * properties turn a field entry into an icon resource and an Android input type.
 * enableUserInteraction reports each text change to the hosting activity.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputLayout
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import android.app.Activity
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.TemplateFieldNames

open class EditorItemView : LinearLayout {
    open lateinit var field: SecretFieldEntry
    /**
     * Defaults to true, but both pairs stay as inflated until bind runs the isEditEnabled setter.
     */
    private var editEnabled = true

    /**
     * This constructor inflates nothing; init must be called before the view getters can find
     * anything.
     */
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    /**
     * The layout must define editText, textInputLayout, textView and textViewLayout, because bind
     * and isEditEnabled use them with non-null assertions.
     */
    constructor(context: Context, layoutId: Int, attributeSet: AttributeSet? = null) : this(context, attributeSet) {
        init(layoutId)
    }

    fun init(layoutId: Int) {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(layoutId, this, true)
        // Tints the start icon while the field has focus.
        editText?.onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
            setColorOnFocusChange(hasFocus)
        }
        editText?.enableUserInteraction()
    }

    /**
     * Each getter runs findViewById on every access and returns null if the layout lacks that id.
     */
    val editText: EditText?
        get() = findViewById(R.id.editText)

    val textInputLayout: TextInputLayout?
        get() = findViewById(R.id.textInputLayout)

    val textView: EditText?
        get() = findViewById(R.id.textView)

    val textViewLayout: TextInputLayout?
        get() = findViewById(R.id.textViewLayout)

    open fun bind(field: SecretFieldEntry, isEditing: Boolean) {
        this.field = field
        // Set before the values so the right pair is visible; the setter dereferences both
        // layouts.
        isEditEnabled = isEditing
        textInputLayout!!.hint = field.hint
        editText!!.setText(field.value)
        val inputType = field.inputType
        // A null mapping keeps whatever input type the layout defines.
        if(inputType != null) {
            editText!!.inputType = inputType
        }
        // An icon of 0, such as for the title field, leaves the layout's start icon unchanged.
        if (field.icon != 0) {
            textInputLayout!!.setStartIconDrawable(field.icon)
        }
        textViewLayout!!.hint = field.hint
        textView!!.setText(field.value)
        if (field.icon != 0) {
            textViewLayout!!.setStartIconDrawable(field.icon)
        }
    }

    open val value: String
        get() {
            // Always read from editText, even in view mode; the textView copy is for display only.
            return editText!!.text.toString()
        }

    open fun setText(text: String) {
        // Updates only editText; textView keeps the value set by bind.
        editText?.setText(text)
    }

    open var isEditEnabled: Boolean
        get() = editEnabled
        set(value) {
        if (value) {
            textInputLayout!!.visibility = View.VISIBLE
            textViewLayout!!.visibility = View.GONE
            // Dropping focus when switching to edit mode also clears the focus tint through the
            // listener.
            textInputLayout!!.clearFocus()
        } else {
            textInputLayout!!.visibility = View.GONE
            textViewLayout!!.visibility = View.VISIBLE
            // Removing the key listener stops typing into the display copy.
            textView!!.keyListener = null
        }
        editEnabled = value
    }

    private fun setColorOnFocusChange(hasFocus: Boolean) {
        if (hasFocus) {
            // SRC_IN recolors the icon to colorPrimary; losing focus removes the filter and
            // restores its own color.
            textInputLayout!!.startIconDrawable?.colorFilter = PorterDuffColorFilter(
                context.getColor(R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN
            )
        } else {
            textInputLayout!!.startIconDrawable?.clearColorFilter()
        }
    }
}

/**
 * Picked by field key first, then by template field name, then by the inputType string. Example:
 * key Text with field name cardNumber gives ic_numeric; key Text with an unlisted name and
 * inputType "phonePad" gives ic_phone. The Birthday key has no case of its own and is matched by
 * field name.
 */
val SecretFieldEntry.icon: Int
    get() {
        return when (key) {
            FieldKey.AppName, FieldKey.Url -> R.drawable.ic_app
            FieldKey.UserName -> R.drawable.ic_user
            FieldKey.Password -> R.drawable.ic_textbox_password
            FieldKey.SecurityQuestion -> R.drawable.ic_question_outline
            FieldKey.SecurityAnswer -> R.drawable.ic_answer
            FieldKey.Attachment -> R.drawable.ic_attachment_24px

            else -> when {
                // 0 means no icon; bind checks for it.
                field.fieldName == TemplateFieldNames.title -> 0
                field.fieldName == TemplateFieldNames.rescueEmail -> R.drawable.ic_email
                field.fieldName in listOf(TemplateFieldNames.phoneNumber, TemplateFieldNames.authenticationPhone) -> R.drawable.ic_phone
                field.fieldName == TemplateFieldNames.birthday -> R.drawable.ic_date
                field.fieldName == TemplateFieldNames.cardNumber -> R.drawable.ic_numeric
                field.fieldName == TemplateFieldNames.cardholderName -> R.drawable.ic_user_name
                field.fieldName == TemplateFieldNames.cardIssuer -> R.drawable.ic_bank
                field.fieldName == TemplateFieldNames.cardType -> R.drawable.ic_card_type
                field.fieldName == TemplateFieldNames.cardValidThrough -> R.drawable.ic_date
                field.fieldName == TemplateFieldNames.qq -> R.drawable.ic_qqchat

                else -> when (field.inputType) {
                    "emailAddress" -> R.drawable.ic_email
                    "phonePad" -> R.drawable.ic_phone
                    else -> R.drawable.ic_text
                }
            }
        }
    }

/**
 * For passwords, "numberPad" gives a numeric password, null gives null and any other string gives
 * a text password. For other keys only the listed strings map; for example "default" becomes
 * multi-line text, and anything else gives null so the layout's own type is kept.
 */
val SecretFieldEntry.inputType: Int?
    get() {
        if (key == FieldKey.Password) {
            return when (field.inputType) {
                "numberPad" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                null -> null
                else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
        } else {
            return when (field.inputType) {
                "emailAddress" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                "phonePad" -> InputType.TYPE_CLASS_PHONE
                "URL" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                "numberPad" -> InputType.TYPE_CLASS_NUMBER
                "default" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                else -> null
            }
        }
    }

/**
 * setText also fires this watcher, so bind's initial values count as user interaction too.
 */
fun EditText.enableUserInteraction() {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        // Nothing happens when the view's context is not an Activity.
        override fun afterTextChanged(s: Editable?) {
            (context as? Activity)?.onUserInteraction()
        }
    })
}
