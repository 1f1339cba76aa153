/*
 * Tells whether the default locale's language is Chinese or English.
 */
package tech.lorvovio.android.id_guard.utils

import java.util.Locale

/**
 * The language the app shows text in, read from the default locale on each call so a change of
 * the system language takes effect at once.
 */
object CurrentLocale {
    /**
     * Only the language code is compared, so every Chinese region or script counts as Chinese.
     */
    fun isChinese(): Boolean = Locale.getDefault().language == Locale.CHINESE.language

    fun isEnglish(): Boolean = Locale.getDefault().language == Locale.ENGLISH.language
}
