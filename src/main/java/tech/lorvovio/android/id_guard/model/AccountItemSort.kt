/*
 * Builds each account's sortKey from its title, or from a name that depends on its type, and
 * appends the id. Leading Chinese characters are then turned into pinyin, so mixed lists compare
 * as plain strings.
 */
package tech.lorvovio.android.id_guard.model

import tech.lorvovio.android.id_guard.utils.isChinese
import tech.lorvovio.android.id_guard.utils.toPinyin

/**
 * The id suffix keeps keys distinct when names are equal: title "Mail" with id "ab12" gives "Mail
 * ab12".
 */
fun AccountItem.calculateSortKey() {
    val rawKey = if (title.isEmpty()) {
        sortName
    } else {
        title
    } + " $id"
    sortKey = rawKey.toChineseSortKey()
}

private val AccountItem.localizedAppName: String
    get() = with(KnownApps) {
        // A non-empty identifier selects its template directly. Otherwise appName is looked up,
        // and only a default template falls back to unifiedName.
        if (identifier.isNotEmpty()) {
            getTemplate(identifier).localizedName.localized
        } else {
            val template = getTemplate(appName)
            if (template.isNotDefault()) {
                template.localizedName.localized
            } else {
                appName.unifiedName
            }
        }
    }

// Leading Chinese characters are replaced by their pinyin, the rest is kept as is
private fun String.toChineseSortKey(): String {
    // A result of -1 means every character is Chinese, so the whole string is converted.
    val firstNonChineseIndex = indexOfFirst { !it.isChinese() }
    val chinese = if (firstNonChineseIndex == -1) this else substring(0, firstNonChineseIndex)
    val nonChinese = if (firstNonChineseIndex == -1) "" else substring(firstNonChineseIndex)

    return chinese.map { it.toPinyin() }.joinToString("") + nonChinese
}

private val AccountItem.sortName: String
    get() = when (identifier) {
        "paymentCard" -> "$appName $cardNumber"

        "idCard",
        "secureNote",
        "contact",
        "backupPasswordFile",
        "masterPasswordFile" -> appName

        else -> localizedAppName
    }
