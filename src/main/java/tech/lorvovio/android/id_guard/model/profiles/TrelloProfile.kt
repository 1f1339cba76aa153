/*
 * Describes a profile with five basic fields and three advanced ones, registered in that order by
 * the init block. After that, the phone key gets the shared phoneNumber template field.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.SecretItem
import tech.lorvovio.android.id_guard.model.TemplateField

class TrelloProfile(val id: String = "trello.com") : KnownAccountProfile(id) {
    fun addBasicFields() {
        addBasicFields(
            arrayOf(
                GeneralItem.appName,
                GeneralItem.userName,
                PasswordItem.password,
                GeneralItem.emailUserName,
                GeneralItem.note)
        )
    }

    fun addAdvancedFields() {
        addAdvancedFields(
            arrayOf(
            SecretItem.otpauth,
            SecretItem(R.string.backupCode, "recoveryCode"),
            GeneralItem.phone)
        )
    }

    init {
        addBasicFields()
        addAdvancedFields()

        // Runs after both lists are added; keyToTemplateFields is inherited, not declared here.
        keyToTemplateFields["phone"] = TemplateField.phoneNumber
    }
}
