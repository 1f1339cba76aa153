/*
 * Sets up the profile for the default id "alipay.com" on the plain AccountProfile base rather than
 * KnownAccountProfile. It registers the basic and advanced lists directly in init, without helper
 * methods.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.model.AccountProfile
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.TemplateField

class ZhifubaoProfile(id: String = "alipay.com") : AccountProfile(id) {

    val id: String = id

    init {
        addBasicFields(
            arrayOf(
                GeneralItem.appName,
                GeneralItem.userName,
                PasswordItem.password,
                GeneralItem.note
            )
        )

        addAdvancedFields(
            arrayOf(
                PasswordItem.paymentDigitalPassword,
                GeneralItem.phone,
                GeneralItem.email
            )
        )

        // Runs after both field lists are registered. It maps the key "rescueEmail" to the email
        // user-name template field in the inherited map.
        keyToTemplateFields["rescueEmail"] = TemplateField.emailUserName
    }
}
