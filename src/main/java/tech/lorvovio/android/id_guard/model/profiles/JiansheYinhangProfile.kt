/*
 * Builds the field layout of a bank account type and migrates records from older profile versions.
 * The constructor adds seven basic items, then four advanced items, then one document section.
 * Most of the bank passwords are built here with their own keys. upgrade checks the stored version
 * through isNeedUpgrade and, below v20190714, moves the secret kept under "password" to
 * "webPassword". General values pass through untouched.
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

class JiansheYinhangProfile(var id: String = "ccb.com") : KnownAccountProfile(id) {

    init {
        // Called without arguments, this resolves to the local addBasicFields below, not to the
        // inherited overload that takes items. The other two steps have their own distinct names.
        addBasicFields()
        addAdvancedField()
        addDocumentField()
    }

    /**
     * Builds all seven basic items here. Three of them are passwords with the keys
     * "mobileAppPassword", "webPassword" and "jiansheYinhangLongzhifuPassword", each with its own
     * number and flags passed on as given.
     */
    fun addBasicFields(){
        // The super prefix sends this call to the inherited method that takes items, so it cannot
        // land back on this method.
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
                        R.string.ccbMobileBankingPassword,
                        "mobileAppPassword",
                        R.drawable.ic_key,
                        10,
                        true,
                        true
                ),
                PasswordItem(
                        R.string.ccbOnlineBankingPassword_profile,
                        "webPassword",
                        R.drawable.ic_key,
                        10,
                        true,
                        true,
                        true,
                        false
                ),
                PasswordItem(
                        R.string.ccbLongzhifuPassword,
                        "jiansheYinhangLongzhifuPassword",
                        R.drawable.ic_key,
                        6,
                        true,
                        false
                ),
                GeneralItem.note
        )
    }

    /**
     * Adds four advanced items: two USB-style key passwords built here under separate keys, then
     * two shared digit-password constants.
     */
    fun addAdvancedField() {
        addAdvancedFields(
                PasswordItem(
                        R.string.ccbWangyindunPassword,
                        "usbKeyPassword",
                        R.drawable.ic_key,
                        8,
                        true,
                        true
                ),
                PasswordItem(
                        R.string.ccbYoudun,
                        "jiansheYinhangYoudunPassword",
                        R.drawable.ic_key,
                        8,
                        true,
                        true
                ),
                PasswordItem.phoneBankDigitalPassword,
                PasswordItem.inquiryBankDigitalPassword
        )
    }

    /**
     * Replaces documentSections with one section of the two advice entries that the other bank
     * profiles here also include.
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

    /**
     * Returns true only for versions below v20190714; records at or above it are used as stored.
     */
    override fun isNeedUpgrade(version: Int): Boolean {
        return version < AccountProfileVersion.v20190714.value
    }

    /**
     * For a current version, the maps are returned as given; otherwise the single step up to
     * v20190714 runs.
     */
    override fun upgrade(generals: Map<String, String>, secrets: Map<String, ByteArray>, version: Int): Pair<Map<String, String>, Map<String, ByteArray>> {
        if (!this.isNeedUpgrade(version)) return Pair(generals, secrets)

        return upgradeTo20190714(generals, secrets)
    }

    /**
     * None of the items built in this profile uses the key "password". The move places the old
     * secret under "webPassword", the online-banking password in the basic items.
     */
    private fun upgradeTo20190714(generals: Map<String, String>, secrets: Map<String, ByteArray>): Pair<Map<String, String>, Map<String, ByteArray>> {
        // The secret stored under "password" is moved to "webPassword"
        val newSecrets = replaceKey(secrets, "password", "webPassword")

        return Pair(generals, newSecrets)
    }
}
