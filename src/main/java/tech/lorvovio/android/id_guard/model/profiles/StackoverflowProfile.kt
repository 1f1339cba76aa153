/*
 * Sets up a four-field basic layout whose login name key is emailUserName, and rewrites older
 * stored data to match that key. upgrade asks isNeedUpgrade first and only then calls the private
 * step, which hands userName and emailUserName to replaceKey and returns secrets unchanged.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.model.AccountProfileVersion
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

class StackoverflowProfile(val id: String = "stackoverflow.com") : KnownAccountProfile(id) {
    /**
     * This method is private and called only from the init block, so the field list is registered
     * once per instance.
     */
    private fun addBasicField() {
        addBasicFields(
            arrayOf(
                GeneralItem.appName,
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

        return upgradeTo20190731(generals, secrets)
    }

    private fun upgradeTo20190731(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        val newGeneral = generals.replaceKey("userName", "emailUserName")
        return Pair(newGeneral, secrets)
    }

    /**
     * The comparison is strict, so data saved at exactly the threshold version is not rewritten.
     */
    override fun isNeedUpgrade(version: Int) = version < AccountProfileVersion.v20190731.value

    override fun getLoginNameKey() = "emailUserName"

    init {
        addBasicField()
    }
}
