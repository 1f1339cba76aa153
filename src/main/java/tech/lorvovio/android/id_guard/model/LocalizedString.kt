/*
 * Holds a display string with optional English and Chinese forms and picks one by the current
 * locale, falling back to base.
 */
package tech.lorvovio.android.id_guard.model

import kotlin.text.equals
import tech.lorvovio.android.id_guard.utils.CurrentLocale

data class LocalizedString (
    val base: String,
    val en: String? = null,
    val zh: String? = null,
){
    /**
     * In this form, en is also used as base.
     */
    constructor(en: String, zh: String): this(en, en, zh)

    /**
     * Checks for an exact match, not a substring, against any form. A null form never matches.
     */
    fun contains(str: String, ignoreCase: Boolean = false): Boolean {
        val containsBase = str.equals(base, ignoreCase)
            || str.equals(en, ignoreCase)
        return containsBase || str.equals(zh, ignoreCase)
    }

    val localized: String @JvmName("localizedText") get() = getLocalized()

    fun getLocalized(): String {
        return when {
            CurrentLocale.isChinese() && zh != null -> zh
            CurrentLocale.isEnglish() && en != null -> en
            else -> base
        }
    }

    companion object {
        val appNameHint = LocalizedString("App name or URL", "App名称或网址")
    }
}
