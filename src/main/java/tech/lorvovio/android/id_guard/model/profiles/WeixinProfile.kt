/*
 * Builds a profile with five basic fields and six advanced ones, all registered from the init
 * block before the rescueEmail key is mapped to the shared emailUserName template field.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountProfile
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.TemplateField

class WeixinProfile(val id: String = "weixin.qq.com") : AccountProfile(id) {
    fun addBasicFields() {
        addBasicFields(
            arrayOf(
                GeneralItem.appName,
                GeneralItem.userName,
                GeneralItem.phone,
                PasswordItem.password,
                GeneralItem.note
            )
        )
    }

    fun addAdvancedFields() {
        // PasswordItem.paymentDigitalPassword leads the advanced list, followed by email. The last
        // four entries, a qq field and emergencyContact1 to emergencyContact3, are built with the
        // two-argument GeneralItem constructor, each under its own key.
        addAdvancedFields(
            arrayOf(
                PasswordItem.paymentDigitalPassword,
                GeneralItem.email,
                GeneralItem(R.string.qqProfile, "qq"),
                GeneralItem(R.string.emergencyContactProfile1, "emergencyContact1"),
                GeneralItem(R.string.emergencyContactProfile2, "emergencyContact2"),
                GeneralItem(R.string.emergencyContactProfile3, "emergencyContact3")
            )
        )
    }

    init {
        addBasicFields()
        addAdvancedFields()

        keyToTemplateFields["rescueEmail"] = TemplateField.emailUserName
    }
}
