/*
 * Picks a string array for the current locale, falling back to base when that language's array is
 * empty.
 */
package tech.lorvovio.android.id_guard.model

import tech.lorvovio.android.id_guard.utils.CurrentLocale

data class LocalizedStringArray(
    var zh: Array<String> = emptyArray(),
    var en: Array<String> = emptyArray(),
    val base: Array<String> = emptyArray()
) {
    fun getLocalized(): Array<String> {
        return if (CurrentLocale.isChinese()) {
            if (zh.isEmpty()) base else zh
        } else {
            if (en.isEmpty()) base else en
        }
    }

    companion object {
        fun make(element: LocalizedString): LocalizedStringArray {
            // Each language gets a one-element array, using base when that value is null; base
            // itself stays empty.
            val zh = arrayOf(element.zh ?: element.base)
            val en = arrayOf(element.en ?: element.base)
            return LocalizedStringArray(zh = zh, en = en)
        }
    }
}
