/*
 * Describes the profile for the default id "cmbchina.com", with no advanced fields and no upgrade
 * logic. The init block first registers one basic list, mixing freshly built GeneralItem and
 * PasswordItem instances with shared ones. It then installs a single best-practice document
 * section.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.DocumentItem
import tech.lorvovio.android.id_guard.model.DocumentSection
import tech.lorvovio.android.id_guard.model.FieldItem
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

class ZhaoshangYinhang(id: String = "cmbchina.com") : KnownAccountProfile(id) {

    var id: String = id

    init {
        addBasicFields()
        addDocumentField()
    }

    fun addBasicFields() {
        // The first three items are built inline with an explicit label, key and icon rather than
        // taken from shared GeneralItem instances. The "password" item adds positional arguments
        // 8, true, true, which PasswordItem interprets. Both digital passwords sit in the basic
        // list rather than an advanced one.
        val basicFields = arrayOf<FieldItem>(
            GeneralItem(
                R.string.appNameProfile,
                "appName",
                R.drawable.ic_app
            ),
            GeneralItem(
                R.string.usernameProfile,
                "userName",
                R.drawable.ic_user
            ),
            GeneralItem(
                R.string.phoneNumberProfile,
                "phone",
                R.drawable.ic_phone
            ),
            PasswordItem(
                R.string.cmbcOnlineBankingPassword_profile,
                "password",
                R.drawable.ic_key,
                8,
                true,
                true
            ),
            PasswordItem.paymentDigitalPassword,
            PasswordItem.inquiryBankDigitalPassword,
            GeneralItem.note
        )
        addBasicFields(basicFields)
    }

    fun addDocumentField() {
        // Replaces documentSections outright. The method name is singular, but the section it sets
        // holds two items.
        documentSections = arrayOf(
            DocumentSection(
                name = R.string.bestPracticeProfile,
                fields = arrayOf(
                    DocumentItem(
                        name = R.string.bankDifferentFromCardPassword,
                        source = R.string.bankDifferentFromCardPasswordSource
                    ),
                    DocumentItem(
                        name = R.string.bankInquirySigninPassword,
                        source = R.string.bankInquirySigninPasswordSource
                    )
                )
            )
        )
    }
}
