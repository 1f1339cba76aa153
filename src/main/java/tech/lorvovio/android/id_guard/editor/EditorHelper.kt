/*
 * Builds the editor row for a secret field by picking an EditorItemView subclass from the field
 * key, then binding it to the entry with the given edit mode. Password fields go through
 * makePasswordView, which picks between a simple secure text view and a full password view.
 */
package tech.lorvovio.android.id_guard.editor

import android.app.Activity
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.SecretFieldEntry

fun Activity.makeFieldView(entry: SecretFieldEntry, isEditEnabled: Boolean): EditorItemView {
    val editText = when (entry.key) {
        FieldKey.UserName,
        FieldKey.Birthday,
        FieldKey.SecurityAnswer,
        FieldKey.Text -> {
            val item = TextInputView(this)
            item.bind(entry, isEditEnabled)
            item
        }
        FieldKey.SecurityQuestion -> {
            val item = OptionItemView(this)
            item.bind(entry, isEditEnabled)
            item
        }
        FieldKey.Password -> {
            makePasswordView(entry, isEditEnabled)
        }
        FieldKey.OneTimePassword -> {
            val item = OneTimePasswordView(this)
            item.bind(entry, isEditEnabled)
            item
        }
        FieldKey.Note -> {
            val item = NoteView(this)
            item.bind(entry, isEditEnabled)
            item
        }
        // Recovery codes use the same multi-line note view as notes.
        FieldKey.RecoveryCode -> {
            val item = NoteView(this)
            item.bind(entry, isEditEnabled)
            item
        }
        FieldKey.Attachment -> {
            AttachmentItemView.make(this, entry, isEditEnabled)
        }
        FieldKey.Url -> {
            val item = UrlItemView(this)
            item.bind(entry, isEditEnabled)
            item
        }
        // These keys have no editor row, so callers must filter them out before calling this, or
        // it throws.
        FieldKey.AppName, FieldKey.Extra -> {
            throw RuntimeException("Not supported EditorItemView")
        }
    }
    return editText
}

fun Activity.makePasswordView(entry: SecretFieldEntry, isEditEnabled: Boolean): EditorItemView {
    // isSimpleSecureText alone decides which password view is used.
    val editText = if(entry.isSimpleSecureText) {
        val item = SimpleSecureTextView(this)
        item.bind(entry, isEditEnabled)
        item
    } else {
        val item = PasswordView(this)
        item.bind(entry, isEditEnabled)
        item
    }
    return editText
}
