/*
 * Defines the layout for accounts with default id "spdb.com.cn". The init block adds basic fields,
 * then advanced payment and USB-key passwords, then one best-practice document section. Unlike the
 * other profile upgrades, the v20190714 step works on the secrets map: the old "password" secret
 * is renamed to "inquiryBankPassword", while generals pass through unchanged.
 */
package tech.lorvovio.android.id_guard.model.profiles

import kotlin.Pair
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountProfileVersion
import tech.lorvovio.android.id_guard.model.DocumentItem
import tech.lorvovio.android.id_guard.model.DocumentSection
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

class PufaYinhangProfile(var id: String = "spdb.com.cn") : KnownAccountProfile(id) {
    init {

        addBasicFields()
        addAdvancedFields()
        addDocumentField()
    }

    fun addBasicFields() {
        // creditCardAppPassword is built inline with a bank-specific label, while the inquiry
        // password comes from a shared PasswordItem constant.
        addBasicFields(
            GeneralItem.appName,
            GeneralItem.userName,
            GeneralItem.phone,
            PasswordItem.inquiryBankDigitalPassword,
            PasswordItem(R.string.spdbCreditCardPassword, "creditCardAppPassword", R.drawable.ic_key),
            GeneralItem.note
        )
    }

    fun addAdvancedFields() {
        addAdvancedFields(
            PasswordItem.paymentDigitalPassword,
            PasswordItem(R.string.spdbUsbKey, "usbKeyPassword", R.drawable.ic_key, 6, true, true)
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

    override fun upgrade(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>,
        version: Int
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        // Starts from the unchanged pair, so versions at or above v20190714 get their maps back as
        // received.
        var result = Pair(generals, secrets)

        if (isNeedUpgrade(version))
            result = upgradeTo20190714(generals, secrets)

        return result
    }

    private fun upgradeTo20190714(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        // The rename works on secrets here because the old value is stored as a byte-array secret.
        // Generals are returned as received.
        val newSecrets = replaceKey(secrets,
            "password", "inquiryBankPassword")
        return Pair(generals, newSecrets)
    }

    override fun isNeedUpgrade(version: Int): Boolean {
        return version < AccountProfileVersion.v20190714.value
    }

}
