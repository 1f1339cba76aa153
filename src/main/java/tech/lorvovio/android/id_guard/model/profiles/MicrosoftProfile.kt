/*
 * Defines the Microsoft account layout. The init block runs the three builder methods in order,
 * adding basic fields, advanced fields and one security-tip document section to the inherited
 * AccountProfile state. For stored records, upgrade moves the userName general to emailUserName,
 * the key getLoginNameKey returns. isNeedUpgrade compares a record's version against v20190714.
 */
package tech.lorvovio.android.id_guard.model.profiles

import kotlin.Pair
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountProfile
import tech.lorvovio.android.id_guard.model.AccountProfileVersion
import tech.lorvovio.android.id_guard.model.DocumentItem
import tech.lorvovio.android.id_guard.model.DocumentSection
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.SecretItem

//01 基本信息：应用名称、用户名、密码、动态密码、备注
//02 更多信息：微软绑定手机号、微软绑定邮箱、找回邮箱、唯一ID、手机恢复码
//03 备忘录：安全提示
class MicrosoftProfile(val id: String = "microsoft.com") : AccountProfile(id) {

    /**
     * Runs during construction, after the AccountProfile(id) superclass initializer, so inherited
     * state is already set up before these calls add to it.
     */
    init {

        addBasicFields()
        addAdvancedFields()
        addDocumentSections()

    }

    /**
     * The key "emailUserName" used here must match getLoginNameKey and the target key in
     * upgradeTo20190714. The note item passes 0 where the other inline items pass a drawable id.
     */
    fun addBasicFields() {
        addBasicFields(
            GeneralItem.appName,
            GeneralItem(R.string.microsoftUserName, "emailUserName", R.drawable.ic_user),
            PasswordItem.password,
            SecretItem.otpauth,
            GeneralItem(R.string.noteProfile, "note", 0)
        )
    }

    /**
     * The two alternate-email items share one label but use the distinct keys rescueEmail and
     * rescueEmail2, so each stores its own value.
     */
    fun addAdvancedFields() {
        addAdvancedFields(
            GeneralItem(R.string.phoneNumberProfile, "phone", R.drawable.ic_phone),
            GeneralItem(R.string.microsoftAlternateEmail, "rescueEmail", R.drawable.ic_email),
            GeneralItem(R.string.microsoftAlternateEmail, "rescueEmail2", R.drawable.ic_email),
            GeneralItem(R.string.uniqueIdProfile, "uniqueID"),
            SecretItem(R.string.recoveryCodeProfile, "recoveryCode", R.drawable.ic_key)
        )
    }

    fun addDocumentSections() {
        // Assigns documentSections outright instead of appending, so any later assignment replaces
        // this single section.
        documentSections = arrayOf(
            DocumentSection(
                R.string.securityTipSectionHeader,
                arrayOf(
                    DocumentItem( R.string.microsoftTwoStepVerification , R.string.microsoftTwoStepVerificationSource),
                    DocumentItem(R.string.microsoftViewActivity, R.string.microsoftViewActivitySource),
                    DocumentItem(R.string.microsoftMakeAccountMoreSecure, R.string.microsoftMakeAccountMoreSecureSource)
                )
            )
        )
    }

    override fun getLoginNameKey(): String {
        return "emailUserName"
    }

    override fun upgrade(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>,
        version: Int
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        // Renames userName to emailUserName in generals with replaceKey for whatever version is
        // passed in. Secrets are returned as received.
        return upgradeTo20190714(generals, secrets)
    }

    private fun upgradeTo20190714(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        val newGenerals = replaceKey(generals,
            "userName", "emailUserName")
        return Pair(newGenerals, secrets)
    }

    /**
     * Example: a version below v20190714.value gives true, and a version equal to it gives false.
     */
    override fun isNeedUpgrade(version: Int): Boolean {
        return version < AccountProfileVersion.v20190714.value
    }

}
