/*
 * Builds the field layout of a bank account type. It has seven basic items, among them three
 * identity items and two passwords built inline, followed by one best-practice document section.
 * It adds no advanced items and no upgrade step.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.DocumentItem
import tech.lorvovio.android.id_guard.model.DocumentSection
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

class JiaotongYinhang(var id: String = "bankcomm.com") : KnownAccountProfile(id) {

    init {
        addBasicField()
        addDocumentField()
    }

    /**
     * Every item goes into the basic group, including the payment password and the USB-key
     * password that the other bank profiles here place among advanced items. The online-banking
     * password keeps the plain key "password".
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

                PasswordItem(
                        R.string.onlineBankingPasswordProfile,
                        "password",
                        R.drawable.ic_key
                ),
                PasswordItem.paymentDigitalPassword,
                PasswordItem(
                        R.string.bccomUsbKeyPassword,
                        "usbKeyPassword",
                        R.drawable.ic_key,
                        8,
                        true,
                        true
                ),
                GeneralItem.note
        )
    }


    /**
     * Replaces any earlier documentSections with one section of two advice entries, each pairing
     * an advice text with its source.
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
