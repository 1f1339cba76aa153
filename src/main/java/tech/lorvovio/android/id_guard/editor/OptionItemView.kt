/*
 * Lets the user pick a field value from a drop-down list of localized options, written into the
 * text editor that the base EditorItemView provides. The spinner list starts with a blank entry,
 * and choosing any other entry copies its text into the editor, which stays the source of value.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.SecretFieldEntry

internal class OptionItemView(context: Context) : EditorItemView(context, R.layout.editor_option_view) {
	override fun bind(field: SecretFieldEntry, isEditing: Boolean) {
		// The adapter must be in place before super.bind fills in the field's value.
		makeOptions(field)

		super.bind(field, isEditing)
	}

	var optionItems = arrayOf<String>()

	private fun makeOptions(field: SecretFieldEntry) {
		// Prepends a blank entry at position 0. The field must have options; the !! throws on
		// null.
		optionItems = arrayOf("").plus(field.field.options!!.getLocalized())
		findViewById<Spinner>(R.id.optionalSpinner).adapter =
			object :
				ArrayAdapter<String>(context, R.layout.spinner_layout, optionItems) {
				override fun getDropDownView(
					position: Int,
					convertView: View?,
					parent: ViewGroup
				): View {
					// Each drop-down row is a fresh view from options_item_dropdown_view, showing
					// the option at its position.
					val view = View.inflate(context, R.layout.options_item_dropdown_view, null)

					// set text
					val spinnerItemTextView: TextView = view.findViewById(R.id.spinnerItemTextView)
					spinnerItemTextView.text = optionItems[position]

					// return view
					return view
				}
			}

		findViewById<Spinner>(R.id.optionalSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(
				parent: AdapterView<*>?,
				view: View?,
				position: Int,
				l: Long
			) {
				// Position 0 is the blank entry, and also the spinner's first selection after the
				// adapter is set, so it leaves the text alone.
				if (position == 0) return
				editText!!.setText(optionItems[position])
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {}
		}
	}
	override val value: String
		get() = editText!!.text.toString()

	override var isEditEnabled: Boolean = true
		set(value) {
		field = value
		// The base setter controls the text editor; the spinner is shown and enabled only while
		// editing.
		super.isEditEnabled = value

		findViewById<Spinner>(R.id.optionalSpinner).visibility = if (isEditEnabled) View.VISIBLE else View.GONE
		findViewById<Spinner>(R.id.optionalSpinner).isEnabled = isEditEnabled
	}
}
