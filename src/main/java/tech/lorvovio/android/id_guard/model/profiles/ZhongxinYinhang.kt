/*
 * Defines the bank profile for the default id "citicbank.com" and migrates its stored general
 * values. Init runs basic items, then advanced items, then a document section, all stored in state
 * inherited from KnownAccountProfile. The login name key is "phone", and upgrade renames a
 * "userName" value to "phone" when the version is below v20190714, so older records line up with
 * that key. The migration never touches secrets.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountProfileVersion
import tech.lorvovio.android.id_guard.model.DocumentItem
import tech.lorvovio.android.id_guard.model.DocumentSection
import tech.lorvovio.android.id_guard.model.FieldItem
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

class ZhongxinYinhang(id: String = "citicbank.com") : KnownAccountProfile(id) {

    /**
     * Uses the same login key as ZhongxinCreditCardProfile. The basic list has a phone item but no
     * "userName" item.
     */
    override fun getLoginNameKey(): String =
        "phone"

    var id: String = id

    init {
        addBasicFields()
        addAdvancedFields()
        addDocumentFields()
    }

    fun addBasicFields() {
        // The "password" item is built inline with positional arguments 12, true, true, read by
        // PasswordItem's constructor, instead of using the shared PasswordItem.password.
        val basicFields = arrayOf<FieldItem>(
            GeneralItem.appName,
            GeneralItem.phone,
            GeneralItem.emailUserName,
            PasswordItem(
                R.string.zhongxinPassword,
                "password",
                R.drawable.ic_key,
                12,
                true,
                true
            ),
            GeneralItem.note
        )
        addBasicFields(basicFields)
    }

    fun addAdvancedFields() {
        // This zero-argument helper builds the array and passes it to the inherited overload. The
        // USB key item adds 6, true, false.
        val otherFields = arrayOf<FieldItem>(
            PasswordItem.paymentDigitalPassword,
            PasswordItem(
                R.string.usbKeyPasswordProfile,
                "usbKeyPassword",
                R.drawable.ic_key,
                6,
                true,
                false
            )
        )
        addAdvancedFields(otherFields)
    }

    fun addDocumentFields() {
        // Assignment replaces any earlier sections with one section of three items.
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
     * Trace: when the version is below AccountProfileVersion.v20190714.value, isNeedUpgrade is
     * true and upgradeTo20190714 runs. Otherwise the same two maps come back in a new Pair.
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
        // replaceKey is applied to generals only. The secrets map passes through as the same
        // object.
        return Pair(
            generals.replaceKey(
                "userName",
                "phone"
            ),
            secrets
        )
    }

    override fun isNeedUpgrade(version: Int): Boolean {
        // Strictly less than, so a record already at the threshold version is left alone.
        return version < AccountProfileVersion.v20190714.value
    }
}
