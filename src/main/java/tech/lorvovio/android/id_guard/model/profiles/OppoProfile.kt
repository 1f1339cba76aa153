/*
 * Defines the layout for accounts with default id "oppo.com", with phone, email user name and
 * password among the basic fields. For records older than v20190714, the userName general is
 * renamed to phone. Since phone is also the key getLoginNameKey returns, the old login name
 * becomes the phone entry.
 */
package tech.lorvovio.android.id_guard.model.profiles

import kotlin.Pair
import tech.lorvovio.android.id_guard.model.AccountProfileVersion
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

//旧版本：用户名、密码
//新增字段：绑定手机、绑定邮箱
class OppoProfile(var id: String = "oppo.com") : KnownAccountProfile(id) {

    init {
        addBasicFields()
    }

    fun addBasicFields() {
        addBasicFields(
            GeneralItem.appName,
            GeneralItem.phone,
            GeneralItem.emailUserName,
            PasswordItem.password,
            GeneralItem.note
        )
    }

    override fun upgrade(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>,
        version: Int
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        // Example: a version below v20190714.value takes the rename branch, while an equal version
        // keeps the original pair.
        var result = Pair(generals, secrets)

        if (isNeedUpgrade(version))
            result = upgradeTo20190714(generals, secrets)

        return result
    }

    private fun upgradeTo20190714(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        // The rename touches only generals. Secrets are returned as received.
        var newGenerals = replaceKey(generals,
            "userName", "phone")
        return Pair(newGenerals, secrets)
    }

    override fun isNeedUpgrade(version: Int): Boolean {
        return version < AccountProfileVersion.v20190714.value
    }

    override fun getLoginNameKey(): String {
        return "phone"
    }

}
