/*
 * Defines a profile whose login name lives under emailUserName, with six basic fields set up by
 * the init block, including a recovery-code secret. Stored data older than the version checked in
 * isNeedUpgrade goes through one private step, which passes userName and emailUserName to
 * replaceKey before use.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.model.AccountProfileVersion
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.SecretItem

class SamsungProfile(var id: String = "samsung.com"): KnownAccountProfile(id) {
    fun addBasicFields() {
        addBasicFields(
            arrayOf(
                GeneralItem.appName,
                GeneralItem.emailUserName,
                GeneralItem.phone,
                PasswordItem.password,
                SecretItem.recoveryCode,
                GeneralItem.note))
    }

    override fun upgrade(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>,
        version: Int
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        // A version equal to or above the threshold returns the same two maps, so calling upgrade
        // on current data changes nothing.
        if (!isNeedUpgrade(version)) {
            return Pair(generals, secrets)
        }

        return upgradeTo20190714(generals, secrets)
    }

    private fun upgradeTo20190714(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        val newGeneral = generals.replaceKey("userName", "emailUserName")
        // Only the general map is rewritten; secrets are returned as received.
        return Pair(newGeneral, secrets)
    }

    override fun isNeedUpgrade(version: Int) = version < AccountProfileVersion.v20190714.value

    override fun getLoginNameKey(): String = "emailUserName"

    init {
        addBasicFields()
    }
}
