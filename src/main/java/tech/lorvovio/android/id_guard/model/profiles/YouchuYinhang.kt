/*
 * Defines the profile for the default id "psbc.com" and migrates its older stored data. The init
 * block registers basic items, then advanced password items, then a document section. The basic
 * list keys the phone banking password as "password" and the web password as "webPassword". For
 * that reason, upgrade renames the "password" secret to "webPassword" for records whose version is
 * below AccountProfileVersion.v20190714, and general values pass through untouched.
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

class YouchuYinhang(id: String = "psbc.com") : KnownAccountProfile(id) {

    var id: String = id

    init {
        addBasicFields()
        addAdditionalFields()

        addDocumentFields()
    }

    fun addBasicFields() {
        // Here the key "password" belongs to the phone banking label. This is the mapping
        // upgradeTo20190714 relies on when it moves old "password" secrets under "webPassword".
        val generalFields = arrayOf<FieldItem>(
            GeneralItem.appName,
            GeneralItem.userName,
            GeneralItem.phone,
            PasswordItem(
                R.string.psbcPhoneBankingPasswordProfile,
                "password",
                R.drawable.ic_key
            ),
            PasswordItem(
                R.string.psbcWebPassword,
                "webPassword",
                R.drawable.ic_key
            ),
            GeneralItem.note
        )
        addBasicFields(generalFields)
    }

    fun addAdditionalFields() {
        // Mixes one shared digital password with two inline items keyed "paymentPassword" and
        // "usbKeyPassword".
        val otherFields = arrayOf<FieldItem>(
            PasswordItem.phoneBankDigitalPassword,
            PasswordItem(
                R.string.psbcPaymentPassword,
                "paymentPassword",
                R.drawable.ic_key
            ),
            PasswordItem(
                R.string.psbcUsbKeyPassword,
                "usbKeyPassword",
                R.drawable.ic_key
            )
        )

        addAdvancedFields(otherFields)
    }

    fun addDocumentFields() {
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

    /**
     * isNeedUpgrade decides whether to migrate, and only one migration step exists. For example, a
     * version one below AccountProfileVersion.v20190714.value gets the renamed secrets, while a
     * version equal to it gets both maps back as given.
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

    // The stored "password" secret becomes "webPassword".
    private fun upgradeTo20190714(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        // Only the secrets map is rewritten, through the replaceKey extension. generals is
        // returned as the same map object.
        return Pair(
            generals,
            secrets.replaceKey(
                "password",
                "webPassword"
            )
        )
    }

    /**
     * The comparison is strictly less than, so data stamped exactly at the threshold version
     * counts as already migrated.
     */
    override fun isNeedUpgrade(version: Int): Boolean {
        return version < AccountProfileVersion.v20190714.value
    }
}
