package tech.lorvovio.android.id_guard.model

import com.google.gson.Gson

/**
 * The options of the password.
 */
data class PasswordOptions(
    val useNumber: Boolean,
    val useLetter: Boolean,
    var symbols: String,
    val emojis: String,
    val allowAA: Boolean,
    val length: Int,
) {
    /**
     * A pin needs exactly six digits and no other character set; length alone is not enough.
     */
    fun is6Digits(): Boolean {
        return length == 6 && useNumber && !useLetter && symbols.isEmpty() && emojis.isEmpty()
    }

    /**
     * maxPasswordLength and minPasswordLength bound the allowed length, 4 to 96.
     */
    companion object {
        /**
         * The default symbol characters for password.
         */
        const val defaultSymbolCharacters = "~!@#$%^&_+:<>?-=;',./"

        /**
         * The OWASP password special characters.
         */
        const val owaspPasswordSymbols = " !\"#$%'()*+,-./:;<=>?@[\\]^_`{|}~"

        /**
         * The extended characters for password.
         */
        const val defaultEmojiCharacters = "©®♈♉♊♋♌♍♎♏♐♑♒♓㊗㊙"

        /**
         * The maximum length of password.
         */
        const val maxPasswordLength: Int = 96

        /**
         * The minimum length of password.
         */
        const val minPasswordLength: Int = 4

        /**
         * Malformed JSON yields null. Gson can leave non-null fields null when keys are missing.
         */
        fun make(json: String): PasswordOptions? {
            return try {
                Gson().fromJson(json, PasswordOptions::class.java)
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * The default password option.
         */
        val default : PasswordOptions = PasswordOptions(
            useNumber = true,
            useLetter = true,
            allowAA = true,
            length = 12,
            symbols = "",
            emojis = "",
        )

        /**
         * The pin option.
         */
        val sixDigits : PasswordOptions = PasswordOptions(
            useNumber = true,
            useLetter = false,
            allowAA = true,
            length = 6,
            symbols = "",
            emojis = "",
       )
    }
}
