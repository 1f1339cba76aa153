package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.text.InputType

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.SecretFieldEntry

class SimpleSecureTextView(context: Context) : EditorItemView(context, R.layout.editor_secure_text_view) {
	override fun bind(field: SecretFieldEntry, isEditing: Boolean) {
		super.bind(field, isEditing)
		editText!!.apply {
			val typeface = this.typeface // Save the current typeface.
			// A null result from getInputType(field) falls back to a plain text password input
			// type, so the value is masked unless the field supplies its own input type.
			inputType = field.inputType ?: (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
			this.typeface = typeface // Reset the saved typeface, the input type may reset the type face.
		}
	}
}
