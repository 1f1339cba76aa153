/*
 * Editor row for an attachment field. bind shows the field's name and, when the stored value is
 * non-empty, parses it into an AttachmentInfo whose file name is displayed; otherwise the row
 * shows an add-attachment prompt. The value property turns that info back into JSON, or gives an
 * empty string when nothing was parsed.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.widget.TextView

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AttachmentInfo
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.utils.Jason
import tech.lorvovio.android.id_guard.utils.Log

open class AttachmentItemView(context: Context): EditorItemView(context, R.layout.editor_attachment_item_view) {

  companion object {
    fun make(context: Context, entry: SecretFieldEntry, isEditing: Boolean): AttachmentItemView {
      return AttachmentItemView(context).also { it.bind(entry, isEditing) }
    }

    val logTag = AttachmentItemView::class.simpleName!!
  }

  init {
    // The lambda reads onClick at click time, so a handler assigned after construction still
    // fires; while onClick is null a click does nothing.
    setOnClickListener { onClick?.invoke(this) }
  }

  var onClick: ((AttachmentItemView) -> Unit)? = null

  override var isEditEnabled: Boolean = true

  var attachmentInfo: AttachmentInfo? = null

  var attachmentData: ByteArray = ByteArray(0)

  override val value: String
    get() {
      return attachmentInfo?.let { info -> Jason.toSafeJson(info) } ?: ""
    }

  override fun bind(field: SecretFieldEntry, isEditing: Boolean) {
    this.field = field
    isEditEnabled = isEditing
    findViewById<TextView>(R.id.attachmentTitleTextView).text = field.localizedName
    if (field.value.isNotEmpty()) {
      // An unparsable value is only logged: attachmentInfo keeps its previous value and the view
      // tag is not set.
      try {
        attachmentInfo = AttachmentInfo.make(field.value)
        attachmentInfo?.let { tag = it.identifier }
      } catch (e: Exception) {
        Log.e(logTag, "failed to load attachment info ${field.value}", e)
      }
    }
    showAttachmentName()
  }

  private fun showAttachmentName() {
    if (attachmentInfo == null) {
      findViewById<TextView>(R.id.attachmentNameTextView).setText(R.string.addAttachment)
    } else {
      findViewById<TextView>(R.id.attachmentNameTextView).text = attachmentInfo!!.fileName
    }
  }

}
