/*
 * Declares the account profile whose default id is "xiaomi.com". At construction it registers one
 * field list through the inherited addBasicFields, with a custom item keyed "userName" between the
 * shared app name and email items.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

class XiaomiProfile(id: String = "xiaomi.com") : KnownAccountProfile(id) {

    var id: String = id

    init {
        addBasicFields()
    }

    fun addBasicFields() {
        // Resolves by arity to the inherited array overload, not to this zero-argument method, so
        // there is no recursion.
        addBasicFields(
            arrayOf(
                GeneralItem.appName,
                GeneralItem(R.string.xiaomiId, "userName", R.drawable.ic_user),
                GeneralItem.emailUserName,
                GeneralItem.phone,
                PasswordItem.password,
                GeneralItem.note
            )
        )
    }
}
