/*
 * Defines a profile that treats the phone number as its login name: getLoginNameKey returns phone.
 * For data stored before the isNeedUpgrade threshold, upgrade hands the old key userName and the
 * key phone to replaceKey. The init block registers five basic fields, with phone placed ahead of
 * emailUserName.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.model.AccountProfileVersion
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

class VivoProfile(var id: String = "vivo.com") : KnownAccountProfile(id){
    fun addBasicFields() {
        addBasicFields(
            arrayOf(
                GeneralItem.appName,
                GeneralItem.phone,
                GeneralItem.emailUserName,
                PasswordItem.password,
                GeneralItem.note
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
        // Sibling profiles pass userName to emailUserName, but here the target key is phone;
        // secrets come back unchanged.
        val newGeneral = generals.replaceKey("userName", "phone")
        return Pair(newGeneral, secrets)
    }

    override fun isNeedUpgrade(version: Int) = version < AccountProfileVersion.v20190714.value

    override fun getLoginNameKey() = "phone"

    init {
        addBasicFields()
    }
}
