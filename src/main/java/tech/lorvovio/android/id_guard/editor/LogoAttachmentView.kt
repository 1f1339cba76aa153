/*
 * Models the logo as an attachment row: the companion holds the name that isLogoAttachment
 * compares against in localized form and builds bound views, while attachmentImage decodes the
 * stored bytes.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.graphics.Bitmap

import tech.lorvovio.android.id_guard.model.AttachmentInfo
import tech.lorvovio.android.id_guard.model.LocalizedString
import tech.lorvovio.android.id_guard.model.SecretFieldEntry

internal class LogoAttachmentView(context: Context): AttachmentItemView(context)
{
    companion object
    {
        val logoAttachmentName = LocalizedString("LOGO")

        fun make(context: Context, entry: SecretFieldEntry): LogoAttachmentView
        {
            val view = LogoAttachmentView(context)
            view.bind(entry, true)
            return view
        }
    }

    /**
     * The !! throws a NullPointerException when makeImage returns null for attachmentData.
     */
    val attachmentImage: Bitmap
        get() = AttachmentInfo.makeImage(attachmentData)!!
}
