/*
 * Describes one input field of a record template: its key, localized name and hint, input type,
 * select options, attributes and optional password-generation settings. Fields come either from
 * the shared instances in the companion object, built through the make overloads, or from
 * instances whose ref and raw password properties were set elsewhere and are then resolved by
 * initJsonField. overridePasswordOptions merges the field's own length, flags and character sets
 * over a base PasswordOptions. The clone methods copy resolved properties into a new instance, and
 * equality depends only on key and the localized name.
 */
package tech.lorvovio.android.id_guard.model

import tech.lorvovio.android.id_guard.utils._assert
import java.util.Objects

class TemplateField {
    var fieldKey: String? = null
    var fieldName: LocalizedString? = null
    var hint: LocalizedString? = null
    var inputType: String? = null
    // Advanced Value Generation
    var templatePasswordOptions: PasswordOptions? = null
    // ref from certain common fields
    var ref: String? = null
    /**
     * Raw generation settings, read only by overridePasswordOptions, which initJsonField and
     * initPasswordOptions call only when length is non-null; without a length these flags and
     * strings have no effect.
     */
    var length: Int? = null
    var useDigits: Boolean? = null
    var useLetters: Boolean? = null
    var useSymbols: Boolean? = null
    var useEmojis: Boolean? = null
    var allowAA: Boolean? = null
    var symbols: String? = null
    var emojis: String? = null
    // for select type
    var options: LocalizedStringArray? = null
    /**
     * Free-form string flags; among the fields here only cardSecurityCode sets one.
     */
    var attributes: Map<String, String>? = null

    /**
     * Throws NullPointerException when both hint and fieldName are null; fields built by make
     * always have a name.
     */
    fun getHintOrName(): LocalizedString {
        return hint ?: fieldName!!
    }

    /**
     * Resolves templatePasswordOptions, and for a field with ref also its missing descriptive
     * properties, so it should run after all raw properties are set.
     */
    fun initJsonField() {
        ref?.let { refCode ->
            val common = commonFields.getValue(refCode)
            // The referenced common field must not carry its own length; every commonFields entry
            // comes from make, which never sets length.
            _assert(common.length == null)
            // Values the field already has win, and only null ones are inherited from the common
            // field.
            fieldName = fieldName ?: common.fieldName
            fieldKey = fieldKey ?: common.fieldKey
            hint = hint ?: common.hint
            inputType = inputType ?: common.inputType

            // Any options the field held before are replaced by the common field's, which are null
            // for most entries and sixDigits for the digital password entries.
            templatePasswordOptions = common.templatePasswordOptions
            length?.let {
                // Example: ref "digitalPassword6" with length 8 starts from sixDigits, replaces
                // its length with 8 and keeps sixDigits values for every flag the field leaves
                // null.
                templatePasswordOptions = overridePasswordOptions(templatePasswordOptions ?: PasswordOptions.default)
            }
            // Returns from initJsonField itself, so the run block below executes only when ref is
            // null.
            return
        } ?: run {
            // Without a ref, options come from the field's own properties, or stay null when
            // length is null.
            templatePasswordOptions = initPasswordOptions()
        }
    }

    /**
     * Hint, inputType, options and password settings are ignored, so two fields with equal key and
     * localized name are equal; hashCode uses the same two values to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TemplateField) return false
        if (this.key != other.key) return false
        if (this.fieldName?.localized != other.fieldName?.localized) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(key, fieldName?.localized)
    }

    /**
     * Each own property, when non-null, replaces the matching base value; otherwise the base value
     * is kept.
     */
    private fun overridePasswordOptions(defaultOptions: PasswordOptions): PasswordOptions {
        val useDigits = useDigits ?: defaultOptions.useNumber
        val useLetters = useLetters ?: defaultOptions.useLetter
        // Order: the field's own symbols string, else the built-in set when useSymbols is true,
        // else the base's symbols, so useSymbols false or null both keep the base value; emojis
        // follow the same order.
        val symbols = symbols ?: if (useSymbols == true) {
            "~!@#\$%^&_+:<>?-=;',./"
        } else null ?: defaultOptions.symbols
        val emojis = emojis ?: if (useEmojis == true) {
            "©®♈♉♊♋♌♍♎♏♐♑♒♓㊗㊙"
        } else null ?: defaultOptions.emojis
        val allowAA = allowAA ?: defaultOptions.allowAA
        val length = length ?: defaultOptions.length

        // Arguments are positional, so their order must match the PasswordOptions constructor.
        return PasswordOptions(useDigits, useLetters, symbols, emojis, allowAA, length)
    }


    /**
     * Example: length 12 and useDigits false give PasswordOptions(false, default.useLetter,
     * default.symbols, default.emojis, default.allowAA, 12).
     */
    fun initPasswordOptions():PasswordOptions? {
        return length?.let {
            overridePasswordOptions(PasswordOptions.default)
        }
    }

    /**
     * Copies resolved values but not ref, length, flags, symbols or emojis; running initJsonField
     * on the copy would therefore set templatePasswordOptions to null. Property objects are shared
     * by reference with the original.
     */
    fun clone(): TemplateField {
        val tf = TemplateField()
        tf.fieldName = fieldName
        tf.fieldKey = fieldKey
        tf.hint = hint
        tf.inputType = inputType
        tf.templatePasswordOptions = templatePasswordOptions
        tf.options = options
        tf.attributes = attributes
        return tf
    }

    fun clone(name: LocalizedString): TemplateField {
        // make sets inputType to "default", which the next lines overwrite; options and attributes
        // are not carried over, unlike the no-argument clone.
        val tf = make(name, key)
        tf.hint = hint
        tf.inputType = inputType
        tf.templatePasswordOptions = templatePasswordOptions
        return tf
    }

    fun clone(name: String): TemplateField {
        return clone(LocalizedString(name))
    }

    companion object {
        /**
         * Input type "default" and no hint.
         */
        fun make(name: LocalizedString, key: FieldKey): TemplateField {
            return make(name, key, "default")
        }

        // appName has special hint different from normal fields
        fun make(name: LocalizedString, key: FieldKey, inputType: String, hint: LocalizedString? = null): TemplateField {
            val tf = TemplateField()
            tf.fieldKey = key.name
            tf.fieldName = name
            tf.hint = hint
            tf.inputType = inputType
            return tf
        }

        fun make(name: String, key: FieldKey): TemplateField {
            return make(LocalizedString(name), key)
        }

        fun make(name: String, key: FieldKey, inputType: String): TemplateField {
            return make(LocalizedString(name), key, inputType)
        }

        /**
         * Used only for preset password fields below; hint and inputType stay null.
         */
        private fun make(name: LocalizedString, key: FieldKey, options: PasswordOptions): TemplateField {
            val tf = TemplateField()
            tf.fieldKey = key.name
            tf.fieldName = name
            tf.templatePasswordOptions = options
            return tf
        }

        /**
         * Picks the name field for a template kind; any other identifier gets the general appName
         * field with URL input and its own hint.
         */
        fun getAppNameField(identifier: String): TemplateField {
            return when (identifier) {
                "secureNote" -> secreNoteAppName
                "paymentCard" -> paymentCardAppName
                "idCard" -> idCardAppName
                "contact" -> contactAppName
                "masterPasswordFile" -> masterPasswordFileAppName
                "backupPasswordFile" -> backupPasswordFileAppName
                else -> appName
            }
        }

        /**
         * Each value is one shared instance with mutable properties, so a change made to it is
         * seen by every holder and through commonFields; clone before changing.
         */
        val appName = make(TemplateFieldNames.appName, FieldKey.AppName, "URL", LocalizedString.appNameHint)
        val url = make(TemplateFieldNames.url, FieldKey.Url)
        val attachment = make(TemplateFieldNames.attachment, FieldKey.Attachment)
        val userName = make(TemplateFieldNames.userName, FieldKey.UserName)
        val phoneUserName = make(TemplateFieldNames.phoneNumber, FieldKey.UserName, "phonePad")
        val emailUserName = make(TemplateFieldNames.emailUserName, FieldKey.UserName, "emailAddress")
        // authenticationPhoneNumber is always fieldKey=Text with inputType=phonePad
        val email = make(TemplateFieldNames.email, FieldKey.Text, "emailAddress")
        val phoneNumber = make(TemplateFieldNames.phoneNumber, FieldKey.Text, "phonePad")
        val authenticationPhone = make(TemplateFieldNames.authenticationPhone, FieldKey.Text, "phonePad")
        val password = make(TemplateFieldNames.password, FieldKey.Password)
        /**
         * These fields share the PasswordOptions.sixDigits instance, which initJsonField also
         * hands to any field that references them.
         */
        val digitalPassword6 = make(TemplateFieldNames.password, FieldKey.Password, PasswordOptions.sixDigits)
        val paymentDigitalPassword = make(TemplateFieldNames.paymentPassword, FieldKey.Password, PasswordOptions.sixDigits)
        val phoneBankDigitalPassword = make(TemplateFieldNames.phoneBankPassword, FieldKey.Password, PasswordOptions.sixDigits)
        val inquiryBankPassword = make(TemplateFieldNames.inquiryBankPassword, FieldKey.Password)
        val inquiryBankDigitalPassword = make(TemplateFieldNames.inquiryBankPassword, FieldKey.Password, PasswordOptions.sixDigits)
        val usbKeyPassword = make(TemplateFieldNames.usbKeyPassword, FieldKey.Password)
        val oneTimePassword = make(TemplateFieldNames.oneTimePassword, FieldKey.OneTimePassword)
        val recoveryCode = make(TemplateFieldNames.recoveryCode, FieldKey.RecoveryCode)
        val backupCode = make(TemplateFieldNames.backupCode, FieldKey.RecoveryCode)
        val note = make(TemplateFieldNames.note, FieldKey.Note)
        val rescueEmail = make(TemplateFieldNames.rescueEmail, FieldKey.Text, "emailAddress")
        val birthday = make(TemplateFieldNames.birthday, FieldKey.Birthday)
        val securityQuestion = make(TemplateFieldNames.securityQuestion, FieldKey.SecurityQuestion)
        val securityAnswer = make(TemplateFieldNames.securityAnswer, FieldKey.SecurityAnswer)
        val securityQuestion1 = make(TemplateFieldNames.securityQuestion1, FieldKey.SecurityQuestion)
        val securityAnswer1 = make(TemplateFieldNames.securityAnswer1, FieldKey.SecurityAnswer)
        val securityQuestion2 = make(TemplateFieldNames.securityQuestion2, FieldKey.SecurityQuestion)
        val securityAnswer2 = make(TemplateFieldNames.securityAnswer2, FieldKey.SecurityAnswer)
        val emergencyContact = make(TemplateFieldNames.emergencyContact, FieldKey.Text)
        val qq = make(TemplateFieldNames.qq, FieldKey.Text, "numberPad")
        val weixin = make(TemplateFieldNames.weixin, FieldKey.Text)
        // paymentCard relevant
        val cardNumber = make(TemplateFieldNames.cardNumber, FieldKey.Text, "numberPad", TemplateFieldNames.cardNumber)
        val cardIssuer = make(TemplateFieldNames.cardIssuer, FieldKey.Text)
        val cardType = make(TemplateFieldNames.cardType, FieldKey.Text)
        val cardName = make(TemplateFieldNames.cardName, FieldKey.Text, "default")
        val cardHolderName = make(TemplateFieldNames.cardholderName, FieldKey.Text)
        val cardValidThrough = make(TemplateFieldNames.cardValidThrough, FieldKey.Text, "numberPad")
        val cardSecurityCode = make(LocalizedString("Card Security Code", "卡片安全码"), FieldKey.Password, "numberPad", LocalizedString("Security Code CVV/CVC/CVN...", "安全码 CVV/CVC/CVN...")).also {
            // shown as simple secure text
            it.attributes = mapOf("isSimpleSecureText" to "true")
        }
        val cardTransactionPassword = make(LocalizedString("Transaction Password", "交易密码"), FieldKey.Password, PasswordOptions.sixDigits)
        val title = make(TemplateFieldNames.title, FieldKey.Text, "default")
        // template appName
        val paymentCardAppName = make(TemplateFieldNames.cardName, FieldKey.AppName)
        val backupPasswordFileAppName = make(TemplateFieldNames.friendName, FieldKey.AppName, "default")
        val masterPasswordFileAppName = make(TemplateFieldNames.friendName, FieldKey.AppName, "default")
        val secreNoteAppName = make(TemplateFieldNames.title, FieldKey.AppName)
        val idCardAppName = make(TemplateFieldNames.idCard, FieldKey.AppName)
        val idType = make(TemplateFieldNames.idType, FieldKey.Text)
        val idNumber = make(TemplateFieldNames.idNumber, FieldKey.Text)
        val idName = make(TemplateFieldNames.idName, FieldKey.Text)
        val idIssueDate = make(TemplateFieldNames.idIssueDate, FieldKey.Text)
        val idExpirationDate = make(TemplateFieldNames.idExpirationDate, FieldKey.Text)
        val countryRegion = make(TemplateFieldNames.countryRegion, FieldKey.Text)
        val contactAppName = make(TemplateFieldNames.contact, FieldKey.AppName)
        val firstName = make(TemplateFieldNames.firstName, FieldKey.Text)
        val middleName = make(TemplateFieldNames.middleName, FieldKey.Text)
        val lastName = make(TemplateFieldNames.lastName, FieldKey.Text)
        val firstAddressLine = make(TemplateFieldNames.firstAddressLine, FieldKey.Text)
        val secondAddressLine = make(TemplateFieldNames.secondAddressLine, FieldKey.Text)
        val prefix = make(TemplateFieldNames.prefix, FieldKey.Text)
        val gender = make(TemplateFieldNames.gender, FieldKey.Text)
        val city = make(TemplateFieldNames.city, FieldKey.Text)
        val zipCode = make(TemplateFieldNames.zipCode, FieldKey.Text)

        /**
         * Keys are the ref values initJsonField accepts; any other key makes getValue throw
         * NoSuchElementException. It is declared after every field it lists because companion
         * properties initialize in order, and an earlier declaration would store nulls.
         */
        val commonFields = mapOf(
            "userName" to userName,
            "phoneUserName" to phoneUserName,
            "emailUserName" to emailUserName,
            "email" to email,
            "phoneNumber" to phoneNumber,
            "authenticationPhone" to authenticationPhone,
            "password" to password,
            "digitalPassword6" to digitalPassword6,
            "paymentDigitalPassword" to paymentDigitalPassword,
            "usbKeyPassword" to usbKeyPassword,
            "phoneBankDigitalPassword" to phoneBankDigitalPassword,
            "inquiryBankPassword" to inquiryBankPassword,
            "inquiryBankDigitalPassword" to inquiryBankDigitalPassword,
            "oneTimePassword" to oneTimePassword,
            "recoveryCode" to recoveryCode,
            "backupCode" to backupCode,
            "note" to note,
            "rescueEmail" to rescueEmail,
            "securityQuestion" to securityQuestion,
            "securityAnswer" to securityAnswer,
            "securityQuestion1" to securityQuestion1,
            "securityAnswer1" to securityAnswer1,
            "securityQuestion2" to securityQuestion2,
            "securityAnswer2" to securityAnswer2,
            "emergencyContact" to emergencyContact,
            "weixin" to weixin,
            "qq" to qq,
        )
    }
}
