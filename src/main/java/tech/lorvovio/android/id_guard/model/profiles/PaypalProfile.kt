/*
 * Defines the layout for accounts with default id "paypal.com" as six basic fields. In init, it
 * also maps the key rescueEmail to the emailUserName template field in the inherited
 * keyToTemplateFields.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.model.AccountProfile
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.TemplateField

class PaypalProfile(val id: String = "paypal.com") : AccountProfile(id) {

    init {
        addBasicFields()
        keyToTemplateFields["rescueEmail"] = TemplateField.emailUserName
    }

    fun addBasicFields() {
        addBasicFields(
            GeneralItem.appName,
            GeneralItem.userName,
            GeneralItem.email,
            PasswordItem.password,
            GeneralItem.phone,
            GeneralItem.note
        )
    }

}
