/*
 * Builds the field layout of a bank account type. The constructor first adds six basic items and
 * then one best-practice document section; it adds no advanced items and no upgrade step.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.DocumentItem
import tech.lorvovio.android.id_guard.model.DocumentSection
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

class GuangdaYinhangProfile(var id: String = "cebbank.com") : KnownAccountProfile(id) {

    init {
        addBasicField()
        addDocumentField()
    }

    /**
     * Besides the shared password, a second password item is built here under the key
     * "creditCardAppPassword", so both passwords appear among the basic fields.
     */
    fun addBasicField() {
        addBasicFields(
                GeneralItem.appName,
                GeneralItem.userName,
                GeneralItem.phone,
                PasswordItem.password,
                PasswordItem(
                        R.string.cebbYangguanghui,
                        "creditCardAppPassword",
                        R.drawable.ic_key
                ),
                GeneralItem.note
        )
    }

    /**
     * Replaces documentSections with one section that holds two advice entries, each an advice
     * text resource paired with its source resource.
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
