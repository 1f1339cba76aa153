/*
 * A drop-in TextInputEditText for fields whose contents the autofill framework must never see.
 */
package tech.lorvovio.android.id_guard.utils

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

/**
 * Text input field that tells the Android autofill framework it holds no fillable value.
 */
class NoAutofillTextInputEditText : TextInputEditText {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * The three constructors mirror TextInputEditText's, so the view can be created in code or
     * inflated from XML, with or without a default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    override fun getAutofillType(): Int {
        // Opts this view out of autofill, so the system neither offers to fill nor save its
        // contents.
        return AUTOFILL_TYPE_NONE
    }
}
