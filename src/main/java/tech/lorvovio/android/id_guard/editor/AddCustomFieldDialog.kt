/*
 * Bottom sheet that lists five field types for a new custom field and reports the choice through
 * onItemSelected. Tapping a row runs onSelect, which moves the check mark to that row, records its
 * FieldKey, fills the name box with the type's label, and enables the name box and the OK button.
 * OK dismisses the sheet and then calls onItemSelected with the typed name and the recorded type,
 * so a caller must assign onItemSelected before OK can be pressed.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import tech.lorvovio.android.id_guard.AutoLockBottomSheetDialog
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.UserPlan

class AddCustomFieldDialog(context: Context): AutoLockBottomSheetDialog(context) {
  /**
   * Parallel to names: entry i of types and entry i of names describe the same row, so both lists
   * must keep the same order and length.
   */
  private val types = arrayListOf(
    FieldKey.Password, FieldKey.Note, FieldKey.OneTimePassword, FieldKey.Url, FieldKey.Attachment
  )
  private val names: List<String> = listOf(
    R.string.password, R.string.note, R.string.oneTimePassword, R.string.url, R.string.attachment
  ).map { context.getString(it) }

  /**
   * Each row is inflated once and kept, so onSelect can toggle the check mark on the exact views
   * the list shows.
   */
  private var fieldTypeViews = names.map {
    View.inflate(context, R.layout.custom_field_item_view, null).also { v ->
      v.findViewById<TextView>(R.id.fieldTypeTextView).text = it
    }
  }

  private var selectedFieldType: FieldKey? = null

  lateinit var onItemSelected: ((String, FieldKey) -> Unit)

  init {
    setContentView(R.layout.editor_add_custom_field)
    findViewById<MaterialButton>(R.id.okButton)!!.setOnClickListener {
      dismiss()
      val name = findViewById<TextInputEditText>(R.id.customFieldNameEditText)!!.text.toString()
      onItemSelected(name, selectedFieldType!!)
    }

    findViewById<ListView>(R.id.fieldTypeListView)!!.adapter = object: BaseAdapter() {
      // Ignores convertView and returns the kept row, so check marks set in onSelect survive
      // scrolling.
      override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return fieldTypeViews[position]
      }

      override fun getItem(position: Int): String {
        return names[position]
      }

      override fun getItemId(position: Int): Long {
        return position.toLong()
      }

      override fun getCount(): Int {
        return names.size
      }
    }

    findViewById<ListView>(R.id.fieldTypeListView)!!.setOnItemClickListener { _, _, position, _ ->
      onSelect(position)
    }

    // The pro badge shows only on the free plan; INVISIBLE still keeps its space in the layout.
    findViewById<ImageView>(R.id.proIconImageView)!!.visibility =
      if (UserPlan.current.isFreePlan) View.VISIBLE else View.INVISIBLE
  }

  private fun onSelect(position: Int) {
    fieldTypeViews.forEach {
      it.findViewById<ImageView>(R.id.selecteImageView).visibility = View.INVISIBLE
    }
    fieldTypeViews[position].findViewById<ImageView>(R.id.selecteImageView).visibility = View.VISIBLE
    selectedFieldType = types[position]
    findViewById<TextInputEditText>(R.id.customFieldNameEditText)!!.setText(names[position])
    findViewById<TextInputEditText>(R.id.customFieldNameEditText)!!.isEnabled = true
    findViewById<MaterialButton>(R.id.okButton)!!.isEnabled = true
  }


}
