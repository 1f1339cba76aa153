/*
 * Registers four basic fields and two advanced ones, email and phone, from the init block, then
 * links the rescueEmail key to the shared emailUserName template field; no upgrade steps are
 * overridden.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.model.AccountProfile
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.TemplateField

/**
 * Extends AccountProfile directly and gives no getLoginNameKey override of its own.
 */
class WeiboProfile(val id: String = "weibo.com") : AccountProfile(id) {
    fun addBasicFields() {
        addBasicFields(
            arrayOf(
                GeneralItem.appName,
                GeneralItem.userName,
                PasswordItem.password,
                GeneralItem.note
            )
        )
    }

    fun addAdvancedFields() {
        addAdvancedFields(arrayOf(GeneralItem.email, GeneralItem.phone))
    }

    init {
        addBasicFields()
        addAdvancedFields()

        keyToTemplateFields["rescueEmail"] = TemplateField.emailUserName
    }
}
