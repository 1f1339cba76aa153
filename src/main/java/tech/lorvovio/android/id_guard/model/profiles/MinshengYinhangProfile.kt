/*
 * Describes the layout for accounts with default id "cmbc.com.cn", built on KnownAccountProfile.
 * The init block adds basic fields, then advanced online-banking and key passwords, then a
 * best-practice document section, in that order. The phone item is a basic field and
 * getLoginNameKey returns "phone", so the login name comes from the phone value. userName sits
 * among the advanced fields instead.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.DocumentItem
import tech.lorvovio.android.id_guard.model.DocumentSection
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

class MinshengYinhangProfile(var id: String = "cmbc.com.cn") : KnownAccountProfile(id) {

    init {

        addBasicFields()
        addAdvancedFields()
        addDocumentFields()

    }

    /**
     * The password is stored under the plain key "password", but with a bank-specific label
     * instead of the shared PasswordItem.password.
     */
    fun addBasicFields() {
        addBasicFields(
            GeneralItem.appName,
            GeneralItem.phone,
            PasswordItem(R.string.mingshengYinhangPassword, "password", R.drawable.ic_key),
            GeneralItem.note
        )
    }

    fun addAdvancedFields() {
        addAdvancedFields(
            GeneralItem(R.string.mingshengYinhangOnlineBankingUsername, "userName", R.drawable.ic_key),
            PasswordItem(R.string.mingshengYinhangOnlineBankingPassword_profile, "webPassword", R.drawable.ic_key),
            PasswordItem(R.string.mingshengYinhangUbao, "usbKeyPassword", R.drawable.ic_key),
            PasswordItem(R.string.mingshengYinhangHardwareKey, "hardwareKeyPassword", R.drawable.ic_key, 6, true, false)
        )
    }

    fun addDocumentFields() {

        // Assigns documentSections outright, so this one section becomes the whole list.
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

    override fun getLoginNameKey(): String {
        return "phone"
    }

}
