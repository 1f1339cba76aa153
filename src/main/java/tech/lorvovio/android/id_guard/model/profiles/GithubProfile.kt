/*
 * Declares a profile with five basic fields, including emailUserName, and three advanced fields:
 * recovery code, otpauth and phone.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.SecretItem
import tech.lorvovio.android.id_guard.model.TemplateField

class GithubProfile(val id: String = "github.com") : KnownAccountProfile(id) {
    init {
        addBasicFields(
            GeneralItem.appName,
            GeneralItem.userName,
            GeneralItem.emailUserName,
            PasswordItem.password,
            GeneralItem.note
        )
        addAdvancedFields(
            SecretItem.recoveryCode,
            SecretItem.otpauth,
            GeneralItem.phone
        )

        // phone, added in the advanced group, uses TemplateField.phoneNumber.
        keyToTemplateFields["phone"] = TemplateField.phoneNumber
    }
}
