/*
 * Describes the fields of the account type with the given default id, built on AccountProfile
 * rather than KnownAccountProfile. It has five basic items, one of them a one-time-password
 * secret, and three advanced recovery items.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountProfile
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.SecretItem

class GoogleProfile(val id: String = "google.com") : AccountProfile(id) {
    init {
        // The note item is built here with the key "note" instead of being taken from
        // GeneralItem.note.
        addBasicFields(
                GeneralItem.appName,
                GeneralItem.userName,
                PasswordItem.password,
                SecretItem.otpauth,
                GeneralItem(
                        R.string.noteProfile,
                        "note",
                        0
                )
        )
        addAdvancedFields(
                GeneralItem.phone,
                GeneralItem(
                        R.string.rescueEmailProfile,
                        "rescueEmail",
                        R.drawable.ic_email
                ),
                SecretItem.recoveryCode
        )
    }
}
