/*
 * Describes which fields an account kind shows, split into basic, advanced, custom and document
 * sections, and reshapes stored entries to match those fields. The shared default template holds
 * only user name and password. After basic or advanced is assigned, initFields must run so that
 * initRef is called on each field. updateBasicFields and updateAdvancedFields then align lists of
 * stored entries to those arrays.
 */
package tech.lorvovio.android.id_guard.model

import tech.lorvovio.android.id_guard.utils._assert

class AccountTemplate(
    val identifier: String = "",
    val localizedName: LocalizedString = LocalizedString(""),
    val tags: LocalizedStringArray = LocalizedStringArray(),
    val alias: Array<String> = emptyArray(), // Alias of localized name
    var basic: Array<TemplateField> = emptyArray(),
    var advanced: Array<TemplateField> = emptyArray(),
    var documents: Array<TemplateDocumentSection> = emptyArray(),
    var isImported: Boolean = false
) {
    companion object {
        /**
         * Built once and shared by all callers; basic is a var, so changing it on this instance
         * changes it for every user of default.
         */
        val default = makeDefaultTemplate()

        private fun makeDefaultTemplate(): AccountTemplate {
            val t = AccountTemplate(
                localizedName = LocalizedString("Default", "默认")
            )
            t.basic = arrayOf(TemplateField.userName, TemplateField.password)

            return t
        }
    }

    var custom: Array<TemplateField> = emptyArray()

    /// call me after change basic or advanced
    fun initFields() {
        // No basic fields: fall back to user name and password
        if (basic.isEmpty()) {
            basic = arrayOf(TemplateField.userName, TemplateField.password)
        } else {
            basic.forEach {
                it.initRef()
            }
            advanced.forEach {
                it.initRef()
            }
        }
    }

    /**
     * Reorders the entries to follow the template's field order
     */
    fun updateBasicFields(basic: List<SecretFieldEntry>): List<SecretFieldEntry> {
        return updateToTemplateFields(basic, this.basic)
    }

    fun updateAdvancedFields(advanced: List<SecretFieldEntry>): List<SecretFieldEntry> {
        return updateToTemplateFields(advanced, this.advanced)
    }

    private fun updateToTemplateFields(
        source: List<SecretFieldEntry>,
        templates: Array<TemplateField>
    ): List<SecretFieldEntry> {
        // Every source entry must match some template field, so there can never be more entries
        // than fields.
        _assert(templates.size >= source.size)

        val tmp = source.toMutableList()
        return templates.map { field ->
            val idx = tmp.indexOfFirst { field.fieldKey == it.field.fieldKey }
            // A template field with no stored entry gets an empty byte array, so the result always
            // has exactly one entry per template field, in template order.
            if (idx == -1) {
                SecretFieldEntry(field, byteArrayOf())
            } else {
                // Removing the match lets duplicate keys pair one to one; for example, templates
                // [userName, password] with source [password x] give [userName empty, password x].
                val src = tmp.removeAt(idx)
                SecretFieldEntry(field, src.data)
            }
        }.also {
            // Any leftover entry has a key with no template field, and its data is not in the
            // returned list.
            _assert(tmp.isEmpty())
        }
    }

    fun isNotDefault(): Boolean = identifier.isNotEmpty()
    fun isDefault(): Boolean = identifier.isEmpty()
}
