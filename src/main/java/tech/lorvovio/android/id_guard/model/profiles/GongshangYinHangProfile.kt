/*
 * Builds the field layout of a bank account type. The constructor works in three steps: it adds
 * the basic items, then the advanced items, then one best-practice document section. Both item
 * groups mix shared item constants with items built here from a label resource, a storage key and
 * an icon. The inline password items also take a number and two flags, which are passed on as
 * given. The class adds no upgrade step and does not override the login-name key.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.DocumentItem
import tech.lorvovio.android.id_guard.model.DocumentSection
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

class GongshangYinHangProfile(var id: String = "icbc.com.cn") : KnownAccountProfile(id) {

    init {
        addBasicField()
        addAdvancedField()
        addDocumentField()
    }


    /**
     * Adds five basic items. The appName, userName and phone items are built here rather than
     * taken from the shared constants, so their label and icon come from the resources named
     * below.
     */
    fun addBasicField() {
        super.addBasicFields(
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
                PasswordItem.password,
                GeneralItem.note
        )
    }

    /**
     * Adds five advanced items. Three of them are built here under their own keys:
     * "smsBankPassword", "usbKeyPassword" and "hardwareKeyPassword". The numbers and flags after
     * each icon go to PasswordItem unchanged.
     */
    fun addAdvancedField() {
        addAdvancedFields(
                PasswordItem.phoneBankDigitalPassword,
                PasswordItem(
                        R.string.icbcSMSBankingPassword,
                        "smsBankPassword",
                        R.drawable.ic_key,
                        6,
                        true,
                        false
                ),
                PasswordItem.paymentDigitalPassword,
                PasswordItem(
                        R.string.icbcUsbShieldPassword,
                        "usbKeyPassword",
                        R.drawable.ic_key,
                        8,
                        true,
                        true
                ),
                PasswordItem(
                        R.string.icbcPasswordDevice,
                        "hardwareKeyPassword",
                        R.drawable.ic_key,
                        6,
                        true,
                        false
                )
        )
    }

    /**
     * Assigns documentSections outright, so any sections set before this call are replaced. Its
     * one section pairs each advice string with the string for its source.
     */
    fun addDocumentField() {
        documentSections = arrayOf(DocumentSection(
                R.string.bestPracticeProfile,
                arrayOf(
                        DocumentItem(
                                R.string.bankDifferentFromCardPassword,
                                R.string.bankDifferentFromCardPasswordSource
                        ),
                        DocumentItem(
                                R.string.bankInquirySigninPassword,
                                R.string.bankInquirySigninPasswordSource
                        )
                )
        ))
    }
}
