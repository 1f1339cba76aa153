/*
 * Defines a profile with a fixed basic field list and template overrides for the userName and
 * rescueEmail keys. Its upgrade step renames userName to rescueEmail for v0 items before the base
 * class builds the entry groups, then moves the first basic entry to the end.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.model.AccountProfileVersion
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.LocalizedString
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.SecretFieldGroups
import tech.lorvovio.android.id_guard.model.SecretItem
import tech.lorvovio.android.id_guard.model.TemplateField

class AmazonProfile(val id: String = "amazon.com") : KnownAccountProfile(id) {

    init {
        addBasicFields(
            GeneralItem.appName,
            GeneralItem.userName,
            GeneralItem.email,
            PasswordItem.password,
            SecretItem.otpauth,
            GeneralItem.phone,
            GeneralItem.note
        )

        keyToTemplateFields["userName"] = TemplateField.make(
            LocalizedString("Username", "用户名"),
            FieldKey.Text
        )
        keyToTemplateFields["rescueEmail"] = TemplateField.emailUserName
    }

    override fun upgradeToEntries(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>,
        version: Int
    ): SecretFieldGroups {
        // Only v0 items get the rename, and the base call sees the renamed map. Their old userName
        // value therefore ends up under rescueEmail, which init templates as emailUserName.
        val generalsUpdated = if (version == AccountProfileVersion.v0.value) {
            replaceKey(generals, oldKey = "userName", newKey = "rescueEmail")
        } else {
            generals
        }

        val entries = super.upgradeToProfileEntries(generalsUpdated, secrets, version)

        // 将第一个 basic entry 放到最后一个
        val basic = entries.basic.drop(1) + entries.basic[0]
        // basic is the base entries rotated by one, e.g. [a, b, c] becomes [b, c, a]. This needs
        // at least one basic entry for basic[0]. Advanced and custom pass through unchanged.
        val groupsUpdated = SecretFieldGroups(
            basic = basic,
            advanced = entries.advanced,
            custom = entries.custom
        )

        return updateToTemplateEntries(groupsUpdated)
    }

}
