/*
 * Defines a profile whose login name is stored under the key qq, with basic and advanced field
 * lists plus template fields for the qq and phone keys. Construction runs the init block, which
 * fills both lists and then writes two entries into the inherited keyToTemplateFields map. Old
 * data is loaded through upgrade, which isNeedUpgrade gates. upgradeToEntries folds the advanced
 * group into the basic one before converting to template entries.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountProfile
import tech.lorvovio.android.id_guard.model.AccountProfileVersion
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.SecretFieldGroups
import tech.lorvovio.android.id_guard.model.TemplateField

class QQProfile(val id: String = "im.qq.com") : AccountProfile(id) {
    fun addBasicFields() {
        addBasicFields(
            arrayOf(
                GeneralItem.appName,
                GeneralItem(R.string.qqNumberProfile, "qq", R.drawable.ic_user),
                PasswordItem.password,
                GeneralItem(R.string.noteProfile, "note", 0)
            )
        )
    }

    fun addAdvancedFields() {
        addAdvancedFields(
            arrayOf(
                GeneralItem(R.string.qqSecurePhone, "phone", R.drawable.ic_phone),
                PasswordItem.paymentDigitalPassword
            )
        )
    }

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

    private fun upgradeTo20190714(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        // replaceKey receives userName and qq, so the value feeds the same key that
        // getLoginNameKey reports; secrets pass through untouched.
        val newGeneral = generals.replaceKey("userName", "qq")
        return Pair(newGeneral, secrets)
    }

    override fun isNeedUpgrade(version: Int) = version < AccountProfileVersion.v20190714.value

    override fun getLoginNameKey() = "qq"

    override fun upgradeToEntries(generals: Map<String, String>, secrets: Map<String, ByteArray>, version: Int): SecretFieldGroups {
        val result = super.upgradeToProfileEntries(generals ,secrets, version)
        // The advanced group is appended after the basic group and replaced with an empty list.
        // For example, 4 basic and 2 advanced entries become 6 basic and 0 advanced, with custom
        // entries kept as they were.
        return updateToTemplateEntries(SecretFieldGroups(result.basic + result.advanced, listOf(), result.custom))
    }

    init {
        addBasicFields()
        addAdvancedFields()

        keyToTemplateFields["qq"] = TemplateField.make(IdGuardApplication.getResourceString(R.string.qqNumberProfile), FieldKey.UserName, "numberPad")
        keyToTemplateFields["phone"] = TemplateField.make(IdGuardApplication.getResourceString(R.string.qqSecurePhone), FieldKey.Text, "phonePad")
    }
}
