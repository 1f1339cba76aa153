/*
 * Holds app and service names as string constants used as account identifiers. updateIdentifier
 * maps office365.com onto the microsoft365 value and returns every other identifier unchanged, so
 * both Office names resolve to one identifier.
 */
package tech.lorvovio.android.id_guard.model

object KnownAppNames {
    /**
     * Most values are web domains. The backup, 证件 and 拓展 groups use plain keys instead, which are
     * not host names.
     */
    const val reddit = "reddit.com"
    const val amazon = "amazon.com"

    // high traffic
    const val google = "google.com"
    const val facebook = "facebook.com"
    const val microsoft = "microsoft.com"
    const val trello = "trello.com"
    const val twitter = "twitter.com"
    const val csdn = "csdn.net"

    // desktop/web app
    const val github = "github.com"
    const val gitlab = "gitlab.com"
    const val sitepoint = "sitepoint.com"
    const val stackoverflow = "stackoverflow.com"

    // messaging app
    const val weibo = "weibo.com"
    const val weixin = "weixin.qq.com"
    const val line = "line.me"
    const val qq = "im.qq.com"
    const val qqExmail = "exmail.qq.com"
    const val idguard = "id_guard.lorvovio.tech"

    // local bank - 国内
    const val pufaYinhang = "spdb.com.cn"
    const val minshengYinhang = "cmbc.com.cn"
    const val zhaoshangYinhang = "cmbchina.com"
    const val gongshangYinhang = "icbc.com.cn"
    const val jiansheYinhang = "ccb.com"
    const val nongyeYinhang = "abchina.com"
    const val pinganYinhang = "bank.pingan.com"
    const val jiaotongYinhang = "bankcomm.com"
    const val zhongguoYinhang = "boc.cn"
    const val zhongxinYinhang = "citicbank.com"
    const val youzhengYinhang = "psbc.com"
    const val guangdaYinhang = "cebbank.com"
    const val guangfaYinhang = "cgbchina.com.cn"
    const val xingyeYinhang = "cib.com.cn"

    const val zhongxinCreditCard = "creditcard.ecitic.com"

    // payment
    const val paypal = "paypal.com"
    const val zhifubao = "alipay.com"

    // shopping
    const val jingdong = "jd.com"

    // phone
    const val huawei = "huawei.com"
    const val vivo = "vivo.com"
    const val oppo = "oppo.com"
    const val xiaomi = "xiaomi.com"
    const val samsung = "samsung.com"

    // os
    const val apple = "apple.com"

    // software
    const val microsoft365 = "office.com"
    const val office365 = "office365.com"

    // backup
    const val masterPasswordFile = "masterPasswordFile"
    const val backupPasswordFile = "backupPasswordFile"

    // 证件
    const val idCard = "idCard"
    const val paymentCard = "paymentCard"

    // video
    const val instagram = "instagram.com"

    // 拓展
    const val contact = "contact"
    const val secureNote = "secureNote"

    fun updateIdentifier(identifier : String) : String {
        // The match uses the literal text, not the office365 constant. Both hold the same string,
        // so changing one without the other breaks the mapping. Example: "office365.com" returns
        // "office.com", while "github.com" and "office.com" come back as given.
        when(identifier) {
            "office365.com" -> {
                return microsoft365
            }
            else -> {
                return identifier
            }
        }
    }
}
