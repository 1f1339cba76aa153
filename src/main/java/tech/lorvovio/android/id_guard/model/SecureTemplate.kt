/*
 * Describes a record template: its identity, localized name and tags, associated sites and apps,
 * and ordered arrays of basic and advanced fields plus document sections. After JSON parsing,
 * initJsonFields fills in or initializes the field arrays. Stored entries are then passed through
 * updateBasicFields or updateAdvancedFields to be realigned with the template's field order. A set
 * of built-in templates is built once in the companion object, and an empty identifier marks a
 * template as the default. The key extension turns a field's string key into a FieldKey.
 */
package tech.lorvovio.android.id_guard.model

import tech.lorvovio.android.id_guard.utils._assert

class SecureTemplate (
    val identifier: String = "",
    val localizedName: LocalizedString = LocalizedString(""),
    val tags: LocalizedStringArray = LocalizedStringArray(),
    val alias: Array<String> = arrayOf(),
    val websites: Array<String> = arrayOf(),
    val androidApps: Array<String> = arrayOf(),
    val iosApps: Array<String> = arrayOf(),
    var basic: Array<TemplateField> = arrayOf(),
    var advanced: Array<TemplateField> = arrayOf(),
    var documents: Array<TemplateDocumentSection> = arrayOf(),
    var isImported: Boolean = false,
) {
    /**
     * Not a constructor parameter, so every instance starts with an empty array whatever arguments
     * are passed.
     */
    var custom: Array<TemplateField> = arrayOf()

    /// 在 JSON 解析之后初始化各字段; basic 为空时使用默认的用户名和密码字段.
    fun initJsonFields() {
        if (basic.isEmpty()) {
            basic = arrayOf(TemplateField.userName, TemplateField.password)
        } else {
            // initJsonField runs only in this branch, on each basic field and then on each
            // advanced field.
            basic.forEach {  it.initJsonField() }
            advanced.forEach {  it.initJsonField() }
        }
    }

    // 按模版字段的顺序重新排列已有字段，缺少的字段以空值补齐
    fun updateBasicFields(basic: List<SecretFieldEntry>): List<SecretFieldEntry> {
        return updateToTemplateFields(basic, this.basic)
    }

    fun updateAdvancedFields(advanced: List<SecretFieldEntry>): List<SecretFieldEntry> {
        return updateToTemplateFields(advanced, this.advanced)
    }

    /**
     * Matches entries to template fields by fieldKey and produces one entry per template field, in
     * template order. Example: source keys [B, A] with templates [A, B, C] give [A, B, C]. A and B
     * keep their own entries but receive freshly cloned template fields, and C is a new entry with
     * an empty byte array.
     */
    private fun updateToTemplateFields(source: List<SecretFieldEntry>, templates: Array<TemplateField>): List<SecretFieldEntry> {
        _assert(templates.size >= source.size)

        // Matched entries are removed from this copy, so each source entry is used at most once
        // and any entry left over is caught by the final check.
        val fieldEntries = source.toMutableList()
        return templates.map { templateField ->
            val field = fieldEntries.indexOfFirst { templateField.fieldKey == it.field.fieldKey }
                       .takeIf { it != -1 }?.let { index ->
                    fieldEntries.removeAt(index).also {
                        // 使用全新的模版字段覆盖旧字段
                        it.field = templateField.clone()
                    }
                } ?: SecretFieldEntry(templateField.clone(), byteArrayOf()) // 模版中新增字段
            field
        }.also {
            // Every source entry must have found a template field with its key; an entry whose key
            // the template lacks stays in this list.
            _assert(fieldEntries.isEmpty())
        }
    }

    fun isNotDefault() = identifier.isNotEmpty()

    /**
     * Both checks rest only on the identifier, so any template built with the empty default
     * identifier counts as default.
     */
    fun isDefault() = identifier.isEmpty()

    companion object {
        // Each built-in template is created once, when the companion object initializes, and is
        // then shared. Because basic, advanced and documents are var, reassigning them on one of
        // these instances affects every user of it.
        val default = makeDefaultTemplate()

        val paymentCard = makePaymentCardTemplate()
        val backupPasswordFile = makeBackupPasswordFileTemplate()
        val masterPasswordFile = makeMasterPasswordFileTemplate()
        val secureNote = makeSecureNoteTemplate()
        val idCard = makeIdCardTemplate()
        val contact = makeContactTemplate()

        private fun makeDefaultTemplate() = SecureTemplate(
            localizedName = LocalizedString("Default", "默认"),
            basic = arrayOf(TemplateField.userName, TemplateField.password),
        )

        private fun makePaymentCardTemplate() = SecureTemplate(
            identifier = "paymentCard",
            localizedName = TemplateFieldNames.paymentCard,
            tags = LocalizedStringArray.make(AccountTag.paymentCard),
            basic = arrayOf(
                TemplateField.cardNumber,
                TemplateField.cardType,
                TemplateField.cardIssuer,
                TemplateField.cardHolderName,
                TemplateField.cardValidThrough,
                TemplateField.cardSecurityCode,
                TemplateField.cardTransactionPassword,
            ),
        )

        private fun makeBackupPasswordFileTemplate() = SecureTemplate(
            identifier = "backupPasswordFile",
            localizedName = TemplateFieldNames.backupPasswordFile,
            tags = LocalizedStringArray.make(AccountTag.backup),
            basic = arrayOf(
                TemplateField.make(TemplateFieldNames.backupPasswordFile, FieldKey.Attachment),
                TemplateField.note,
            ),
        )

        private fun makeMasterPasswordFileTemplate() = SecureTemplate(
            identifier = "masterPasswordFile",
            localizedName = TemplateFieldNames.masterPasswordFile,
            tags = LocalizedStringArray.make(AccountTag.backup),
            basic = arrayOf(
                TemplateField.make(TemplateFieldNames.masterPasswordFile, FieldKey.Attachment),
                TemplateField.note,
            ),
        )

        private fun makeSecureNoteTemplate() = SecureTemplate(
            identifier = "secureNote",
            localizedName = TemplateFieldNames.secureNote,
            tags = LocalizedStringArray.make(AccountTag.secureNote),
            basic = arrayOf(
                TemplateField.note,
            ),
        )

        private fun makeIdCardTemplate() = SecureTemplate(
            identifier = "idCard",
            localizedName = TemplateFieldNames.idCard,
            tags = LocalizedStringArray.make(AccountTag.idCard),
            basic = arrayOf(
                TemplateField.idType,
                TemplateField.idNumber,
                TemplateField.idName,
                TemplateField.idIssueDate,
                TemplateField.idExpirationDate,
                TemplateField.countryRegion,
            ),
        )

        private fun makeContactTemplate() = SecureTemplate(
            identifier = "contact",
            localizedName = TemplateFieldNames.contact,
            tags = LocalizedStringArray.make(AccountTag.contact),
            basic = arrayOf(
                TemplateField.firstName,
                TemplateField.middleName,
                TemplateField.lastName,
                TemplateField.email,
                TemplateField.firstAddressLine,
                TemplateField.secondAddressLine,
                TemplateField.prefix,
                TemplateField.gender,
                TemplateField.phoneNumber,
                TemplateField.city,
                TemplateField.countryRegion,
                TemplateField.zipCode,
            ),
        )
    }
}

/**
 * A null fieldKey fails at !!, and a string that names no FieldKey entry makes valueOf throw.
 */
val TemplateField.key: FieldKey
    get() = FieldKey.valueOf(this.fieldKey!!)
