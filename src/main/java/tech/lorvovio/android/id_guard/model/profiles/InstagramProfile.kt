package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountProfile
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.SecretItem
import tech.lorvovio.android.id_guard.model.TemplateField

/**
 * Extends AccountProfile directly, and the note is built inline with icon 0 under the "note" key.
 */
class InstagramProfile(val id: String = "instagram.com") : AccountProfile(id) {
    init {
        addBasicFields(
                GeneralItem.appName,
                GeneralItem.userName,
                GeneralItem.email,
                PasswordItem.password,
                SecretItem.otpauth,
                GeneralItem(
                        R.string.noteProfile,
                        "note",
                        0
                )
        )
        addAdvancedFields(
                GeneralItem.phone,
                SecretItem.recoveryCode
        )
        // Maps the "rescueEmail" key to the email template field, even though this profile
        // declares no rescueEmail item.
        keyToTemplateFields[("rescueEmail")] = TemplateField.emailUserName
    }
}
