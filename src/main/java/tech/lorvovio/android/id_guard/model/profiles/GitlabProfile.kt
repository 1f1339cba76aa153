/*
 * Lays out the fields of one account type, keyed by the default id, as six shared items that all
 * go into the basic group; it adds no advanced items, no document sections and no upgrade step.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.SecretItem

class GitlabProfile(val id: String = "gitlab.com") : KnownAccountProfile(id) {
    init {
        // The order of the items here is the order they are handed to the base class.
        addBasicFields(
                GeneralItem.appName,
                GeneralItem.userName,
                GeneralItem.emailUserName,
                PasswordItem.password,
                SecretItem.otpauth,
                GeneralItem.note
        )
    }
}
