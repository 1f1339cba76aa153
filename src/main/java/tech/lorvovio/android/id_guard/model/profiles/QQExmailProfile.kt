/*
 * Describes one account profile: the init block registers six basic fields, and upgrade rewrites
 * data stored under an older profile version before it is used. isNeedUpgrade gates upgrade.
 * upgrade forwards to a single private step that hands the old key userName and the new key
 * emailUserName to replaceKey, matching the key that getLoginNameKey reports.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountProfileVersion
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

class QQExmailProfile(val id: String = "exmail.qq.com") : KnownAccountProfile(id) {
    fun addBasicFields() {
        addBasicFields(
            arrayOf(
                GeneralItem.appName,
                GeneralItem.emailUserName,
                GeneralItem.phone,
                PasswordItem.password,
                GeneralItem(R.string.exMailRescueEmail, "rescueEmail", R.drawable.ic_email),
                GeneralItem.note)
        )
    }

    /**
     * Versions strictly below the threshold need the rewrite, so a version equal to it is left as
     * it is.
     */
    override fun isNeedUpgrade(version: Int) = version < AccountProfileVersion.v20190731.value

    override fun upgrade(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>,
        version: Int
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        if (!isNeedUpgrade(version)) {
            return Pair(generals, secrets)
        }

        return upgradeTo20190731(generals, secrets)
    }


    private fun upgradeTo20190731(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        val newGeneral = generals.replaceKey("userName", "emailUserName")
        // Only the general map changes; secret values are returned exactly as passed in.
        return Pair(newGeneral, secrets)
    }

    override fun getLoginNameKey() = "emailUserName"

    init {
        addBasicFields()
    }
}
