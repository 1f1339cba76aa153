/*
 * Declares a profile that extends AccountProfile directly rather than KnownAccountProfile. Its
 * basic group holds six fields. Its advanced group holds phone plus three emergency contacts keyed
 * emergencyContact1 to emergencyContact3.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountProfile
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.SecretItem
import tech.lorvovio.android.id_guard.model.TemplateField

class FacebookProfile(val id: String = "facebook.com"): AccountProfile(id) {
    init {
        addBasicFields(
                GeneralItem.appName,
                GeneralItem.userName,
                GeneralItem.email,
                PasswordItem.password,
                SecretItem.otpauth,
                GeneralItem(R.string.noteProfile, "note", 0)
        )

        addAdvancedFields(
                GeneralItem.phone,
                GeneralItem(R.string.emergencyContactProfile1, "emergencyContact1"),
                GeneralItem(R.string.emergencyContactProfile2, "emergencyContact2"),
                GeneralItem(R.string.emergencyContactProfile3, "emergencyContact3")
        )

        // rescueEmail gets the emailUserName template, although neither field group above lists
        // it.
        keyToTemplateFields["rescueEmail"] = TemplateField.emailUserName
    }
}
