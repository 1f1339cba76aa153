/*
 * Builds the field layout of a bank account type and migrates records stored under older profile
 * versions. The constructor adds the basic items, then the advanced items, then one document
 * section with three entries. The phone key serves as the login name. upgrade takes the stored
 * general and secret maps together with their version and asks isNeedUpgrade whether they need
 * changes. If they do, it moves the secret stored under "password" to "webPassword" and leaves the
 * general values as they were.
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

class GuangfaYinhangProfile(var id: String = "cgbchina.com.cn") : KnownAccountProfile(id) {

    init {
        // These calls without arguments go to the local methods. Kotlin prefers a candidate that
        // has no varargs, and each local method's own call, which passes items, can only match the
        // inherited overload, so nothing recurses.
        addBasicFields()
        addAdvancedFields()
        addDocumentFields()
    }


    /**
     * Adds four basic items. The password built here keeps the key "password", which is also the
     * key upgradeTo20190714 moves secrets away from.
     */
    fun addBasicFields() {
        this.addBasicFields(
                GeneralItem.appName,
                GeneralItem.phone,
                PasswordItem(
                        R.string.cgbPassword,
                        "password",
                        R.drawable.ic_key,
                        12,
                        true,
                        true,
                        true,
                        false
                ),
                GeneralItem.note
        )
    }

    /**
     * Adds six advanced items, among them the online-banking user name under "userName" and the
     * online-banking password under "webPassword", which is the key upgrades move secrets to.
     */
    fun addAdvancedFields() {
        addAdvancedFields(
                PasswordItem(
                        R.string.cgbPhoneBankPassword,
                        "phoneBankPassword",
                        R.drawable.ic_key,
                        6,
                        true,
                        false
                ),
                PasswordItem.paymentDigitalPassword,
                GeneralItem(
                        R.string.cgbOnlineBankUserName,
                        "userName",
                        R.drawable.ic_user
                ),
                PasswordItem(
                        R.string.cgbOnlineBankPassword,
                        "webPassword",
                        R.drawable.ic_key,
                        12,
                        true,
                        true,
                        true,
                        false
                ),
                PasswordItem(
                        R.string.cgbUsbKeyPassword,
                        "usbKeyPassword",
                        R.drawable.ic_key,
                        12,
                        true,
                        true
                ),
                PasswordItem(
                        R.string.cgbHardwareKeyPassword,
                        "hardwareKeyPassword",
                        R.drawable.ic_key,
                        8,
                        true,
                        false
                )
        )
    }

    /**
     * Replaces documentSections with one section of three advice entries. The first uses this
     * profile's own cgbPasswordRule resources; the other two also appear in the other bank
     * profiles here.
     */
    fun addDocumentFields() {
        documentSections = arrayOf(DocumentSection(
                R.string.bestPracticeProfile,
                arrayOf(
                        DocumentItem(
                                R.string.cgbPasswordRule,
                                R.string.cgbPasswordRuleSource
                        ),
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
     * In this profile "userName" is only an advanced field, and the login name is taken from
     * "phone".
     */
    override fun getLoginNameKey(): String  = "phone"


    /**
     * Returns true for any version below v20190714; a record at or above it needs no change.
     */
    override fun isNeedUpgrade(version: Int): Boolean {
        return version < AccountProfileVersion.v20190714.value
    }

    /**
     * When no upgrade is needed, the maps come back as given, so calling this on a current record
     * changes nothing.
     */
    override fun upgrade(generals: Map<String, String>, secrets: Map<String, ByteArray>, version: Int): Pair<Map<String, String>, Map<String, ByteArray>> {
        if (!this.isNeedUpgrade(version)) return Pair(generals, secrets)

        return upgradeTo20190714(generals, secrets)
    }

    private fun upgradeTo20190714(generals: Map<String, String>, secrets: Map<String, ByteArray>): Pair<Map<String, String>, Map<String, ByteArray>> {
        // The secret stored under "password" is moved to "webPassword"
        val newSecrets = replaceKey(secrets, "password", "webPassword")

        return Pair(generals, newSecrets)
    }
}
