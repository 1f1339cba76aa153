/*
 * Builds a profile from six basic fields, including an otpauth secret and a note field built with
 * a drawable argument of 0, plus phone and recovery-code advanced fields. It then links the
 * rescueEmail key to the shared emailUserName template field.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountProfile
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.SecretItem
import tech.lorvovio.android.id_guard.model.TemplateField

/**
 * Extends AccountProfile directly and overrides no upgrade methods.
 */
class TwitterProfile(val id: String = "twitter.com") : AccountProfile(id) {
    fun addBasicFields() {
        addBasicFields(
            arrayOf(
                GeneralItem.appName,
                GeneralItem.userName,
                GeneralItem.email,
                PasswordItem.password,
                SecretItem.otpauth,
                GeneralItem(R.string.noteProfile, "note", 0)
            )
        )
    }

    fun addAdvancedFields() {
        addAdvancedFields(arrayOf(GeneralItem.phone, SecretItem.recoveryCode))
    }

    init {
        addBasicFields()
        addAdvancedFields()

        // Runs after both field lists, so the init order is lists first and template map second.
        keyToTemplateFields["rescueEmail"] = TemplateField.emailUserName
    }
}
