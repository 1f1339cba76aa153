/*
 * Defines the Office 365 layout with four basic fields and an upgrade path. upgrade checks
 * isNeedUpgrade and, only for versions below v20190714, renames the userName general to
 * emailUserName. Otherwise both maps come back unchanged. canFillApp matches only the app name
 * "microsoft.com".
 */
package tech.lorvovio.android.id_guard.model.profiles

import kotlin.Pair
import tech.lorvovio.android.id_guard.model.AccountProfileVersion
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

class Office365Profile(val id: String = "office.com") : KnownAccountProfile(id) {
    init {
        addBasicFields(
            GeneralItem.appName,
            GeneralItem.emailUserName,
            PasswordItem.password,
            GeneralItem.note
        )
    }

    override fun isNeedUpgrade(version: Int): Boolean {
        return version < AccountProfileVersion.v20190714.value
    }

    override fun upgrade(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>,
        version: Int
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        // Defaults to the unchanged input pair, so records at or after v20190714 pass through
        // untouched.
        var result = Pair(generals, secrets)

        if (isNeedUpgrade(version))
            result = upgradeTo20190714(generals, secrets)

        return result
    }

    private fun upgradeTo20190714(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        return Pair(replaceKey(generals,
            "userName", "emailUserName"),
            secrets)
    }

    /**
     * This is an exact, case-sensitive string comparison. This profile's own default id,
     * "office.com", does not match.
     */
    override fun canFillApp(appName: String): Boolean {
        return appName == "microsoft.com"
    }

    override fun getLoginNameKey(): String {
        return "emailUserName"
    }

}
