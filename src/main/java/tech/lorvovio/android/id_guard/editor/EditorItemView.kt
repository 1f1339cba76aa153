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

/**
 * Base field view that holds an editable input and a read-only copy in one layout and shows one of
 * the two.
 */
open class EditorItemView : LinearLayout {
    open lateinit var field: SecretFieldEntry
    private var editEnabled = true

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    /**
     * The layout must define editText, textInputLayout, textView and textViewLayout, because bind
     * and setEditEnabled use them with non-null assertions.
     */
    constructor(context: Context, layoutId: Int, attributeSet: AttributeSet? = null) : this(context, attributeSet) {
        init(layoutId)
    }

    fun init(layoutId: Int) {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(layoutId, this, true)
        // Tints the start icon while the input has focus and removes the tint when focus leaves.
        editText?.onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
            setColorOnFocusChange(hasFocus)
        }
        editText?.enableUserInteraction()
    }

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
        setEditEnabled(isEditing)
        // The value and hint are copied into both the input and the read-only view, so toggling
        // edit mode needs no rebind.
        textInputLayout!!.hint = field.hint
        editText!!.setText(field.value)
        val inputType = getInputType(field)
        if(inputType != null) {
            editText!!.inputType = inputType
        }
        // An icon id of 0 means no icon, and the layout keeps its default.
        if (getIcon(field) != 0) {
            textInputLayout!!.setStartIconDrawable(getIcon(field))
        }
        textViewLayout!!.hint = field.hint
        textView!!.setText(field.value)
        if (getIcon(field) != 0) {
            textViewLayout!!.setStartIconDrawable(getIcon(field))
        }
    }

    /**
     * The value is always read from the editable input, even in read-only mode.
     */
    open val value: String
        get() {
            return editText!!.text.toString()
        }

    open fun setText(text: String) {
        editText?.setText(text)
    }

    open fun isEditEnabled() = editEnabled

    open fun setEditEnabled(value: Boolean) {
        if (value) {
            textInputLayout!!.visibility = View.VISIBLE
            textViewLayout!!.visibility = View.GONE
            textInputLayout!!.clearFocus()
        } else {
            textInputLayout!!.visibility = View.GONE
            textViewLayout!!.visibility = View.VISIBLE
            // Dropping the key listener keeps the read-only copy selectable but stops any typing
            // into it.
            textView!!.keyListener = null
        }
        editEnabled = value
    }

    private fun setColorOnFocusChange(hasFocus: Boolean) {
        if (hasFocus) {
            textInputLayout!!.startIconDrawable?.colorFilter = PorterDuffColorFilter(
                context.getColor(R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN
            )
        } else {
            textInputLayout!!.startIconDrawable?.clearColorFilter()
        }
    }
}
