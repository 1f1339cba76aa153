/*
 * Defines the field layout for accounts with default id "jd.com". It has five basic fields,
 * including a login password and a payment password, and three advanced contact fields: phone,
 * weixin and qq.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.model.AccountProfile
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.PasswordItem

class JingdongProfile(val id: String = "jd.com") : AccountProfile(id) {
    init {
        addBasicFields(
            GeneralItem.appName,
            GeneralItem.userName,
            PasswordItem.password,
            PasswordItem.paymentDigitalPassword,
            GeneralItem.note
        )
        addAdvancedFields(
            GeneralItem.phone,
            GeneralItem.weixin,
            GeneralItem.qq
        )
    }
}
