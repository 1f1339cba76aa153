package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

/**
 * Profile for the "huawei.com" id. "userName" is shown with the Huawei ID label.
 */
class HuaweiProfile(var id: String = "huawei.com") : KnownAccountProfile(id) {

    init {
        addBasicFields(
                GeneralItem.appName,
                GeneralItem(
                        R.string.huaweiId,
                        "userName",
                        R.drawable.ic_user
                ),
                GeneralItem.emailUserName,
                GeneralItem.phone,
                PasswordItem.password,
                GeneralItem.note
        )
    }

    /**
     * The login name is taken from the email field rather than from "userName".
     */
    override fun getLoginNameKey(): String {
        return "emailUserName"
    }
}
