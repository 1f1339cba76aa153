/*
 * An EditText that reports AUTOFILL_TYPE_NONE, so autofill does not fill or save its text; the
 * three constructors allow creation from code and from XML layouts.
 */
package tech.lorvovio.android.id_guard.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class NoAutofillEditText : AppCompatEditText {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    override fun getAutofillType(): Int {
        return AUTOFILL_TYPE_NONE
    }
}
