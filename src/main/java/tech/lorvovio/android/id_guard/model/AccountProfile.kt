/*
 * Describes an account profile as basic and advanced field sections, and turns stored general
 * (string) and secret (byte) maps into grouped secret field entries. Adding fields registers each
 * key's template field on the instance and in a companion map shared by all profiles. Fields must
 * therefore be added before entries are built, because building looks keys up in those maps. Entry
 * building runs the overridable upgrade hook, fills basic and advanced fields in order, then
 * passes the result through the app template.
 */
package tech.lorvovio.android.id_guard.model

import tech.lorvovio.android.id_guard.R

open class AccountProfile(var identifier: String) {
    private var basicFields = AccountFieldSection(R.string.basicSectionProfile, arrayOf())
    private var advancedFields = AccountFieldSection(R.string.emptyString, arrayOf())
    var documentSections = arrayOf<DocumentSection>()
    /**
     * Filled only by the add methods; entry building dereferences it with !!, so every section
     * field key must be registered here first.
     */
    val keyToTemplateFields = mutableMapOf<String, TemplateField>()

    companion object {
        // Shared by every profile: a key added by a later profile overwrites the earlier template
        // field. Used to type leftover custom values.
        val globalKeyToTemplateFields = mutableMapOf<String, TemplateField>()
    }

    /**
     * Replaces, rather than appends to, the section's fields; keys from earlier calls stay
     * registered in both maps.
     */
    fun addBasicFields(fields: Array<FieldItem>) {
        this.basicFields.fields = fields
        fields.forEach {
            this.keyToTemplateFields[it.key] = it.templateField
            globalKeyToTemplateFields[it.key] = it.templateField
        }
    }

    fun addAdvancedFields(fields: Array<FieldItem>) {
        this.advancedFields.fields = fields
        fields.forEach {
            this.keyToTemplateFields[it.key] = it.templateField
            globalKeyToTemplateFields[it.key] = it.templateField
        }
    }

    @JvmName("addBasicFieldsVararg")
    fun addBasicFields(vararg fields: FieldItem) = addBasicFields(arrayOf(*fields))

    @JvmName("addAdvancedFieldsVararg")
    fun addAdvancedFields(vararg fields: FieldItem) = addAdvancedFields(arrayOf(*fields))

    /**
     * The default returns the maps unchanged; subclasses can migrate keys from an older version
     * before entries are built.
     */
    open fun upgrade(generals: Map<String, String>,
                     secrets: Map<String, ByteArray>,
                     version: Int): Pair<Map<String, String>, Map<String, ByteArray>> {
        return Pair(generals, secrets)
    }

    /**
     * Works on a copy and leaves it unchanged when newKey already exists or oldKey is missing;
     * e.g. {userName=a} with userName to emailUserName gives {emailUserName=a}.
     */
    fun <T>replaceKey(dictionary: Map<String, T>, oldKey: String, newKey: String): Map<String, T> {
        val f = dictionary.toMutableMap()
        if (f.containsKey(newKey)) { return f }
        if (f[oldKey] == null) { return f }
        f[newKey] = dictionary.getValue(oldKey)
        f.remove(oldKey)
        return f
    }

    @JvmName("replaceKeyOf")
    fun <T> Map<String, T>.replaceKey(oldKey: String, newKey: String): Map<String, T> = replaceKey(this, oldKey, newKey)

    //region convert to ...
    open fun isConvertible(generals: Map<String, String>, secrets: Map<String, ByteArray>) =
        isGeneralsConvertible(generals) &&
            (secrets.isEmpty() || secrets.all { isSecretConvertible(it) })

    private fun hasField(key: String): Boolean {
        return this.basicFields.fields.any { it.key == key } || this.advancedFields.fields.any { it.key == key }
    }

    /**
     * Empty secrets need no field, so they never block conversion.
     */
    private fun isSecretConvertible(item: Map.Entry<String, ByteArray>): Boolean =
        if (item.value.isEmpty()) true else hasField(item.key)

    private fun isGeneralsConvertible(item: Map<String, String>): Boolean {
        // when both names are filled in, each needs its own field
        if (item.containsKey("userName") && item.containsKey("emailUserName")) {
            val hasUsername = item.getValue("userName").isNotEmpty()
            val hasEmailUsername = item.getValue("emailUserName").isNotEmpty()
            if (hasEmailUsername && !hasField("emailUserName")) { return false }
            if (hasUsername && !hasField("userName")) { return false }
        }
        return item.all { isGeneralItemConvertible(it) }
    }

    /**
     * userName and emailUserName stand in for each other, since convert can rename one into the
     * other.
     */
    private fun isGeneralItemConvertible(item: Map.Entry<String, String>) =
        if (item.value.isEmpty()) true
        else when {
                hasField(item.key) -> true
                item.key == "emailUserName" -> hasField("userName")
                item.key == "userName" -> hasField("emailUserName")
                else -> false
            }

    fun convert(generals: Map<String, String>): Map<String, String> {
        // userName is tried first; if both keys are present, replaceKey returns the map unchanged
        // because the new key already exists.
        if (generals.containsKey("userName") && hasField("emailUserName")) {
            return this.replaceKey(generals, "userName", "emailUserName")
        }
        if (generals.containsKey("emailUserName") && hasField("userName")) {
            return this.replaceKey(generals, "emailUserName", "userName")
        }
        return generals.toMap()
    }
    //endregion

    //region to AccountProfileEntry
    open fun upgradeToEntries(generals: Map<String, String>,
                              secrets: Map<String, ByteArray>,
                              version: Int): SecretFieldGroups =
            updateToTemplateEntries(upgradeToProfileEntries(generals, secrets, version))

    /**
     * The template for this identifier comes from KnownApps and reshapes the basic and advanced
     * lists; custom entries pass through untouched.
     */
    fun updateToTemplateEntries(groups: SecretFieldGroups): SecretFieldGroups {
        val template = KnownApps.getTemplate(this.identifier)
        val basicFields = template.updateBasicFields(groups.basic)
        val advancedFields = template.updateAdvancedFields(groups.advanced)
        return SecretFieldGroups(basicFields, advancedFields, groups.custom)
    }

    fun upgradeToProfileEntries(generals: Map<String, String>,
                                secrets: Map<String, ByteArray>,
                                version: Int): SecretFieldGroups {
        val upgrade = upgrade(generals, secrets, version)
        val typedGenerals = upgrade.first.toMutableMap()
        val typedSecrets = upgrade.second.toMutableMap()

        typedGenerals.remove("appName")
        // The one-time password secret is pulled out only when the identifier is empty; otherwise
        // it stays and can fill a matching field.
        val otpauth = if (this.identifier.isEmpty()) {
            typedSecrets.remove("otpauth")
        } else null
        val otp = SecretFieldEntry(TemplateField.oneTimePassword, otpauth ?: byteArrayOf())

        val note = typedGenerals.remove("note")
        val noteEntry = SecretFieldEntry(TemplateField.note, note?.toByteArray() ?: byteArrayOf())

        // Generals become bytes; on a shared key the secret value wins because + adds it last.
        val customEntries = typedGenerals.mapValues { it.value.toByteArray() }
        val customSecrets = (customEntries + typedSecrets).toList().toMutableList()

        // Each field takes the first matching pair and removes it, so a value is used once and
        // what is left becomes custom; a field with no value gets an empty entry.
        val basic = this.basicFields.fields
            .filter { it.key != "appName" && it.key != "note" &&
                    !(identifier.isEmpty() && it.key == "otpauth") }
            .map { field ->
                val i = customSecrets.indexOfFirst { it.first == field.key }
                if (i == -1) {
                    SecretFieldEntry(this.keyToTemplateFields[field.key]!!, byteArrayOf())
                } else {
                    val item = customSecrets.removeAt(i)
                    SecretFieldEntry(this.keyToTemplateFields[item.first]!!, item.second)
                }
            }
        val advanced = this.advancedFields.fields.map { field ->
            val i = customSecrets.indexOfFirst { it.first == field.key }
            if (i == -1) {
                SecretFieldEntry(this.keyToTemplateFields[field.key]!!, byteArrayOf())
            } else {
                val item = customSecrets.removeAt(i)
                SecretFieldEntry(this.keyToTemplateFields[item.first]!!, item.second)
            }
        }
        // leftover non-empty values become custom entries, followed by one-time password and note
        val custom = customSecrets.filter { it.second.isNotEmpty() }
            .mapNotNull { item -> globalKeyToTemplateFields[item.first]?.let { SecretFieldEntry(it, item.second) } }
            .plus(listOf(otp, noteEntry).filter { it.data.isNotEmpty() })
        // Leftover keys with no entry in the shared global map were dropped by mapNotNull above,
        // so their values appear in none of the three groups.
        return SecretFieldGroups(basic, advanced, custom)
    }

    /**
     * Defaults for a plain profile; subclasses override them to claim an app, request an upgrade
     * or name a different login key.
     */
    open fun canFillApp(appName: String): Boolean = false

    open fun isNeedUpgrade(version: Int): Boolean = false

    open fun getLoginNameKey(): String = "userName"
    //endregion
}
