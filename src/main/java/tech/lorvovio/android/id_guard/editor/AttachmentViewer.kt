/*
 * Full-screen viewer for one attachment or custom logo. The metadata arrives as a JSON intent
 * extra, while the raw bytes travel through the static attachmentData map. makeIntent or
 * makeLogoIntent stores the bytes under the attachment identifier, and onCreate takes them out
 * again, so one of these builders must run before each launch or the non-null assertions in
 * onCreate throw. onCreate picks one display path and fills in the name, the add time and the file
 * name.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.google.android.material.button.MaterialButton

import java.io.File
import java.util.Date

import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AttachmentInfo
import tech.lorvovio.android.id_guard.model.LogoHelper
import tech.lorvovio.android.id_guard.model.MasterPasswordKey
import tech.lorvovio.android.id_guard.model.PasswordKey
import tech.lorvovio.android.id_guard.utils.Jason
import tech.lorvovio.android.id_guard.utils._assert
import tech.lorvovio.android.id_guard.utils.showConfirmDeletionDialog
import tech.lorvovio.android.id_guard.utils.toShortTime

class AttachmentViewer : BaseActivity() {
  lateinit var attachment: AttachmentInfo
  lateinit var data: ByteArray
  var isEditing: Boolean = false
  var isLogo = false
  /**
   * Temporary file written for the share menu; it is kept here so it can be deleted when the share
   * request returns.
   */
  var sharingFile: File? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentViewWithActionBar(R.layout.attachment_viewer, R.id.toolbar)

    isEditing = intent.getBooleanExtra("isEditing", false)
    isLogo = intent.getBooleanExtra("isLogo", false)
    attachment = AttachmentInfo.make(intent.getStringExtra("attachment")!!)!!

    // remove, not get: the bytes are handed over once so the static map does not keep them.
    // A configuration change puts the bytes back in onDestroy for the recreated activity.
    data = attachmentData.remove(attachment.identifier)!!
    _assert(data.isNotEmpty())

    // isLogo is checked first, so a logo is always drawn as an image. The two password-file
    // branches never reach showImageAttachment, so they never show the delete button.
    if (isLogo) {
      showLogo(data)
    } else if (attachment.isBackupPasswordFile) {
      showBackupPasswordFile()
    } else if (attachment.isMasterPasswordFile) {
      showMasterPasswordFile()
    } else {
      showImageAttachment(data)
    }

    findViewById<TextView>(R.id.fieldNameTextView).text = attachment.name
    // addTime is multiplied by 1000 because Date takes milliseconds, so the stored value is read
    // as seconds.
    findViewById<TextView>(R.id.addTimeTextView).text = Date(attachment.addTime * 1000).toShortTime()
    findViewById<TextView>(R.id.fileNameTextView).text = attachment.fileName
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.attachment_share, menu)

    menu.findItem(R.id.share).setOnMenuItemClickListener { sendAttachment() }
    return true
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    val requestCodeSharePayload = 1002
    // When the result for request code 1002 comes back, the temporary share file is removed and
    // the result is not passed on to super.
    if (requestCode == requestCodeSharePayload) {
      sharingFile?.delete()
      sharingFile = null
      return
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  private fun showImageAttachment(data: ByteArray) {
    findViewById<ImageView>(R.id.attachmentImageView).setImageBitmap(AttachmentInfo.makeImage(data))

    if (!isEditing) { return }

    //delete
    findViewById<MaterialButton>(R.id.deleteAttachmentButton).visibility = View.VISIBLE
    findViewById<MaterialButton>(R.id.deleteAttachmentButton).setOnClickListener {
      // The logo path reuses this method, so the confirmation title is chosen by isLogo.
      val title = if (isLogo) R.string.confirmDeleteLogo else R.string.confirmDeleteAttachment
      showConfirmDeletionDialog(title, 0) {
        // The result carries only the identifier and deleted=true, with no bytes.
        val sendback = Intent()
          .putExtra("attachment", attachment.identifier)
          .putExtra("deleted", true)
        setResult(RESULT_OK, sendback)
        finish()
      }
    }
  }

  private fun showLogo(data: ByteArray) {
    findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.customLogo)
    showImageAttachment(data)
    // Hides the detail block, so a logo shows no field name, add time or file name, even though
    // onCreate still fills them in.
    findViewById<LinearLayout>(R.id.attachmentDetailLayout).visibility = View.GONE
  }

  private fun showMasterPasswordFile() {
    val drawable = LogoHelper.getMasterPasswordFileLogo()
    findViewById<ImageView>(R.id.attachmentImageView).setImageDrawable(drawable)

    // The bytes are read as UTF-8 text. If they do not parse, the method returns with only the
    // logo drawn and the backup time row left as the layout has it.
    val masterPasswordKey = MasterPasswordKey.parse(data.decodeToString()) ?: return
    findViewById<LinearLayout>(R.id.backupTimeLayout).visibility = View.VISIBLE
    findViewById<TextView>(R.id.backupTimeTextView).text = Date(masterPasswordKey.time * 1000L).toShortTime()
  }

  private fun showBackupPasswordFile() {
    val drawable = LogoHelper.getBackupPasswordFileLogo()
    findViewById<ImageView>(R.id.attachmentImageView).setImageDrawable(drawable)

    val key = PasswordKey.parse(data.decodeToString()) ?: return
    findViewById<LinearLayout>(R.id.backupTimeLayout).visibility = View.VISIBLE
    findViewById<TextView>(R.id.backupTimeTextView).text = Date(key.time * 1000L).toShortTime()
  }

  private fun sendAttachment(): Boolean {
    // Writes a fresh file on each tap and keeps it in sharingFile for deletion in
    // onActivityResult; returning true marks the menu click as handled.
    sharingFile = attachment.makeSharingFile(data)
    sendFile(sharingFile!!, attachment.sharingMime)
    return true
  }

  override fun onSupportNavigateUp(): Boolean {
    // RESULT_CANCELED tells the caller that nothing was deleted.
    setResult(RESULT_CANCELED)
    return super.onSupportNavigateUp()
  }

  override fun onDestroy() {
    // A configuration change recreates the activity; the new instance takes the bytes from the map.
    if (isChangingConfigurations && ::data.isInitialized) {
      attachmentData[attachment.identifier] = data
    }
    super.onDestroy()
  }

  companion object {
    /**
     * Shared by all instances for the life of the process; an entry added by a builder stays until
     * a viewer's onCreate removes it.
     */
    var attachmentData: MutableMap<String, ByteArray> = mutableMapOf()

    fun makeIntent(context: Context, attachment: AttachmentInfo, data: ByteArray, isEditing: Boolean): Intent {
      val i = Intent(context, AttachmentViewer::class.java)
        .putExtra("isEditing", isEditing)
        .putExtra("attachment", Jason.toSafeJson(attachment))
      attachmentData.put(attachment.identifier, data)
      return i
    }

    fun makeLogoIntent(context: Context, attachment: AttachmentInfo, data: ByteArray, isEditing: Boolean): Intent {
      val i = Intent(context, AttachmentViewer::class.java)
        .putExtra("isEditing", isEditing)
        .putExtra("attachment", Jason.toSafeJson(attachment))
        .putExtra("isLogo", true)
      attachmentData.put(attachment.identifier, data)
      return i
    }
  }
}
