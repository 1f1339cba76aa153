/*
 * Defines the layout for accounts with default id "bank.pingan.com". The init block adds six basic
 * fields, including both a login password and a USB-key password, and then sets a single
 * best-practice document section. No advanced fields are added and nothing is overridden, so
 * upgrade behaviour and the login key come from KnownAccountProfile.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.DocumentItem
import tech.lorvovio.android.id_guard.model.DocumentSection
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

class PinganYinhangProfile(var id: String = "bank.pingan.com") : KnownAccountProfile(id) {
    init {
        addBasicFields()
        addDocumentField()
    }

    fun addBasicFields() {
        addBasicFields(
            GeneralItem.appName,
            GeneralItem.userName,
            GeneralItem.phone,
            PasswordItem.password,
            PasswordItem.usbKeyPassword,
            GeneralItem.note
        )
    }

    fun addDocumentField() {

        // Assignment replaces any earlier documentSections value.
        documentSections = arrayOf(
            DocumentSection(
                R.string.bestPracticeProfile,
                arrayOf(
                    DocumentItem(R.string.bankDifferentFromCardPassword, R.string.bankDifferentFromCardPasswordSource),
                    DocumentItem(R.string.bankInquirySigninPassword, R.string.bankInquirySigninPasswordSource)
                )
            )
        )
    }

}
