/*
 * Lays out a profile with six basic fields, including the SecretItem.otpauth secret alongside the
 * password, registered once from the init block; it adds no advanced fields, template fields or
 * upgrade steps of its own.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.SecretItem

class RedditProfile(val id: String = "reddit.com") : KnownAccountProfile(id) {
    private fun addBasicFields() {
        addBasicFields(
            arrayOf(
                GeneralItem.appName,
                GeneralItem.userName,
                PasswordItem.password,
                SecretItem.otpauth,
                GeneralItem.email,
                GeneralItem.note)
        )
    }

    init {
        addBasicFields()
    }
}
