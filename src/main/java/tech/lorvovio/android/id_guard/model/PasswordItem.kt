/*
 * Describes a password secret template: a SecretItem plus generation settings that default to 12
 * characters using digits and letters. The secondary constructors override a subset of those
 * settings, and the companion object holds preset profiles. templateField copies all five settings
 * onto the field returned by make(name, key).
 */
package tech.lorvovio.android.id_guard.model

import tech.lorvovio.android.id_guard.R

/**
 * The item of the password.
 */
class PasswordItem(
    name: Int, key: String, icon: Int = 0,
) : SecretItem(name, key, icon) {

    var length: Int = 12
    var useDigits: Boolean = true
    var useLetters: Boolean = true
    var useSymbols: Boolean = false
    var useEmojis: Boolean = false

    /**
     * Sets only length, digits and letters; symbols and emojis keep their false defaults.
     */
    constructor(
        name: Int, key: String, icon: Int = 0,
        length: Int,
        useDigits: Boolean,
        useLetters: Boolean,
    ) : this(name, key, icon) {
        this.length = length
        this.useLetters = useLetters
        this.useDigits = useDigits
    }

    constructor(
        name: Int, key: String, icon: Int = 0,
        length: Int,
        useDigits: Boolean,
        useLetters: Boolean,
        useSymbols: Boolean,
        useEmojis: Boolean,
    ) : this(name, key, icon) {
        this.length = length
        this.useLetters = useLetters
        this.useDigits = useDigits
        this.useEmojis = useEmojis
        this.useSymbols = useSymbols
    }

    companion object {
        val password = PasswordItem(
            R.string.passwordProfile, "password", R.drawable.ic_key
        )
        val paymentPassword = PasswordItem(
            R.string.onlinePaymentPasswordProfile, "paymentPassword", R.drawable.ic_key
        )
        /**
         * Shares its name resource and the key "paymentPassword" with paymentPassword and differs
         * only in being six digits without letters.
         */
        val paymentDigitalPassword = PasswordItem(
            R.string.onlinePaymentPasswordProfile, "paymentPassword", R.drawable.ic_key,
            length = 6, useDigits = true, useLetters = false
        )
        val phoneBankDigitalPassword = PasswordItem(
            R.string.phoneBankingPasswordProfile, "phoneBankPassword", R.drawable.ic_key,
            length = 6, useDigits = true, useLetters = false
        )
        val inquiryBankDigitalPassword = PasswordItem(
            R.string.inquiryBankPasswordProfile, "inquiryBankPassword", R.drawable.ic_key,
            length = 6, useDigits = true, useLetters = false
        )
        val usbKeyPassword = PasswordItem(
            R.string.usbKeyPasswordProfile, "usbKeyPassword", R.drawable.ic_key
        )
    }

    /**
     * Each read builds a new field from the item's current property values.
     */
    override val templateField: TemplateField
        get() {
            val field = make(name, key)
            field.length = length
            field.useDigits = useDigits
            field.useLetters = useLetters
            field.useSymbols = useSymbols
            field.useEmojis = useEmojis
            return field
        }
}
