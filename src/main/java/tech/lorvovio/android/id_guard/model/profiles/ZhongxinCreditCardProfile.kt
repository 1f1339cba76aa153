/*
 * Defines the credit card profile for the default id "creditcard.ecitic.com", whose login name is
 * the phone number. The init block registers basic items and a three-item document section; there
 * are no advanced fields. upgrade renames the general value "userName" to "phone" for records
 * below AccountProfileVersion.v20190714. This matches getLoginNameKey and the field list, which
 * carries no "userName" item.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountProfileVersion
import tech.lorvovio.android.id_guard.model.DocumentItem
import tech.lorvovio.android.id_guard.model.DocumentSection
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

class ZhongxinCreditCardProfile(
    id: String = "creditcard.ecitic.com"
) : KnownAccountProfile(id) {

    /**
     * Returns "phone" in place of the base result, so the login name comes from the phone field.
     * This is the key that upgrade moves old "userName" values into.
     */
    override fun getLoginNameKey(): String =
        "phone"

    var id: String = id

    init {
        addBasicFields()
        addDocumentFields()
    }

    fun addBasicFields() {
        // Both digital passwords sit in the basic list here, with emailUserName included alongside
        // phone.
        addBasicFields(
            arrayOf(
                GeneralItem.appName,
                GeneralItem.phone,
                GeneralItem.emailUserName,
                PasswordItem.password,
                PasswordItem.inquiryBankDigitalPassword,
                PasswordItem.paymentDigitalPassword,
                GeneralItem.note
            )
        )
    }

    fun addDocumentFields() {
        // Puts the citicbankDifference item ahead of the two generic bank items that the other
        // bank profiles also use.
        documentSections = arrayOf(
            DocumentSection(
                name = R.string.bestPracticeProfile,
                fields = arrayOf(
                    DocumentItem(
                        name = R.string.citicbankDifference,
                        source = R.string.citicbankDifferenceSource
                    ),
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

    /**
     * For example, a version below the threshold returns generals with "userName" renamed to
     * "phone" and secrets unchanged. A version at or above the threshold returns both maps exactly
     * as passed.
     */
    override fun upgrade(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>,
        version: Int
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        if (!isNeedUpgrade(version)) {
            return Pair(generals, secrets)
        }

        return upgradeTo20190714(generals, secrets)
    }

    // The stored "userName" value becomes "phone".
    private fun upgradeTo20190714(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        return Pair(
            generals.replaceKey(
                "userName",
                "phone"
            ),
            secrets
        )
    }

    override fun isNeedUpgrade(version: Int): Boolean {
        return version < AccountProfileVersion.v20190714.value
    }
}
