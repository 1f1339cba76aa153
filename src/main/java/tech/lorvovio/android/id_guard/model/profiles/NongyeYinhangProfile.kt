/*
 * Describes the layout for accounts with default id "abchina.com". The init block builds basic
 * fields, then advanced bank passwords, then one best-practice document section. Except for the
 * note, the basic items are built inline with their own label, key and icon instead of being taken
 * from shared GeneralItem constants. There is no getLoginNameKey override, so the login key is
 * whatever KnownAccountProfile provides.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.DocumentItem
import tech.lorvovio.android.id_guard.model.DocumentSection
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

class NongyeYinhangProfile(var id: String = "abchina.com") : KnownAccountProfile(id) {

    init {

        addBasicFields()
        addAdvancedFields()
        addDocumentField()

    }

    fun addBasicFields() {
        addBasicFields(
            GeneralItem(R.string.appNameProfile, "appName", R.drawable.ic_app),
            GeneralItem(R.string.usernameProfile, "userName", R.drawable.ic_user),
            GeneralItem(R.string.phoneNumberProfile, "phone", R.drawable.ic_phone),
            PasswordItem(R.string.abcOnlineBankingPassword, "password", R.drawable.ic_key),
            GeneralItem.note
        )
    }

    fun addAdvancedFields() {
        // The two key-password items reuse the keys usbKeyPassword and hardwareKeyPassword, which
        // other bank profiles also use. Their extra constructor arguments differ from each other.
        addAdvancedFields(
            PasswordItem.phoneBankDigitalPassword,
            PasswordItem.inquiryBankDigitalPassword,

            PasswordItem(R.string.abcKBaoPassword, "usbKeyPassword", R.drawable.ic_key,
                8, true, true),

            PasswordItem(R.string.abcKLingPassword, "hardwareKeyPassword", R.drawable.ic_key,
                6, true, false)
        )
    }

    fun addDocumentField() {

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
