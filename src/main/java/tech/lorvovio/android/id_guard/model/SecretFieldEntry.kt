/*
 * Wraps one secret field as raw bytes plus its TemplateField, and converts it to and from the
 * protobuf FieldEntry. Reading an entry restores the bytes and any stored password options, and
 * fieldEntry writes both back under the companion keys. getPasswordOptions prefers saved options
 * over the template's own.
 */
package tech.lorvovio.android.id_guard.model

import com.google.protobuf.ByteString
import tech.lorvovio.id_guard.AccountItemOuterClass.FieldEntry

class SecretFieldEntry(var field: TemplateField, var data: ByteArray = ByteArray(0)) {
    /**
     * Encodes the string as UTF-8, the same charset value uses to decode it.
     */
    constructor (field: TemplateField, value: String) : this(
        field,
        value.toByteArray()
    )

    constructor(entry: FieldEntry) : this(
        field = TemplateField.make(entry.name, FieldKey.valueOf(entry.key)),
        data = entry.data.toByteArray()
    ) {
        // Runs after the property initializers, so the null default of savedPasswordOptions cannot
        // overwrite the loaded options.
        loadAttributes(entry)
    }

    /**
     * Shares field and the same options object with this entry; only data is replaced.
     */
    fun copy(data: ByteArray): SecretFieldEntry = SecretFieldEntry(field, data).also {
        it.savedPasswordOptions = savedPasswordOptions
    }

    /**
     * Clones the bytes so edits to one entry's array never reach the other.
     */
    fun copyOf(): SecretFieldEntry = copy(data = data.clone())

    var value: String
        get() = String(data)
        set(value) {
            data = value.toByteArray()
        }

    val key: FieldKey get() = this.field.key

    /**
     * Needs a non-null field name, and options are written only when savedPasswordOptions is set.
     */
    val fieldEntry: FieldEntry
        get() = FieldEntry.newBuilder()
            .setKey(this.field.fieldKey)
            .setName(this.field.fieldName!!.localized)
            .setData(ByteString.copyFrom(data))
            .also { builder ->
                savedPasswordOptions?.let {
                    builder.putBooleans(useNumber, it.useNumber)
                        .putBooleans(useLetter, it.useLetter)
                        .putStrings(symbols, it.symbols)
                        .putStrings(emojis, it.emojis)
                        .putBooleans(allowAA, it.allowAA)
                        .putInt32S(length, it.length)
                }
            }.build()

    // Saved options are only restored when a length was stored
    private fun loadAttributes(entry: FieldEntry) {
        // Missing flags or strings fall back to PasswordOptions.default, so a stored length alone
        // gives default options of that length.
        savedPasswordOptions = entry.int32SMap[length]?.let {
            PasswordOptions(
                useNumber = entry.booleansMap[useNumber] ?: PasswordOptions.default.useNumber,
                useLetter = entry.booleansMap[useLetter] ?: PasswordOptions.default.useLetter,
                symbols = entry.stringsMap[symbols] ?: PasswordOptions.default.symbols,
                emojis = entry.stringsMap[emojis] ?: PasswordOptions.default.emojis,
                allowAA = entry.booleansMap[allowAA] ?: PasswordOptions.default.allowAA,
                length = it.toInt()
            )
        }
    }

    var savedPasswordOptions: PasswordOptions? = null

    fun getPasswordOptions(): PasswordOptions? =
        savedPasswordOptions ?: field.templatePasswordOptions

    companion object {
        const val length = "length"
        const val inputType = "inputType"

        /**
         * These string values are the persisted map keys, so useNumber is stored as useDigits.
         */
        const val useNumber = "useDigits"
        const val useLetter = "useLetters"
        const val symbols = "symbols"
        const val emojis = "emojis"
        const val allowAA = "allowAA"
    }

    val localizedName
        get() = this.field.fieldName!!.localized

    val hint
        get() = this.field.hint?.localized ?: this.field.fieldName!!.localized

    val isSecret get() = key.isSecret

    val isInputTypeNumeric
        get() = this.field.isInputTypeNumeric

    /**
     * Needs digits on, letters explicitly false, and symbols and emojis false or unset; a null
     * useLetters gives false.
     */
    private val TemplateField.isInputTypeNumeric: Boolean
        get() = useDigits == true && useLetters == false && useSymbols != true && useEmojis != true

}
