/*
 * Models a decrypted account as a mutable data class and builds it from three kinds of input: the
 * current backup message, the old backup message, and a raw string row that is first wrapped into
 * an old backup. Both restore paths record a single restore revision change and copy meta after
 * construction. The basic and advanced field lists can be compared with a known-app template to
 * tell whether they hold entries the template lacks.
 */
package tech.lorvovio.android.id_guard.model

import com.google.protobuf.ByteString

import tech.lorvovio.android.id_guard.me.appName
import tech.lorvovio.android.id_guard.me.generalItems
import tech.lorvovio.android.id_guard.me.identifier
import tech.lorvovio.android.id_guard.me.secretItems
import tech.lorvovio.android.id_guard.me.version
import tech.lorvovio.android.id_guard.model.profiles.AccountProfileManager
import tech.lorvovio.android.id_guard.utils.hexString
import tech.lorvovio.id_guard.AccountItemOuterClass

data class PlainAccount(
    var identifier: String,
    var appName: String,

    var basic: List<SecretFieldEntry>,
    var advanced: List<SecretFieldEntry> = listOf(),
    var custom: List<SecretFieldEntry> = listOf(),

    var attachment: Map<String, ByteArray> = mapOf(),
    var fillApps: Set<String> = setOf(),
    var fillWebsites: Set<String> = setOf(),
    var fillAndroids: Set<String> = setOf(),
    var fillIos: Set<String> = setOf(),

    var title: String = "",
    var tags: List<String> = listOf(),

    var changes: List<AccountItemOuterClass.RevisionChange> = emptyList(),
) {

    /**
     * logoInfo, meta and logoData live in the class body, so the data class equals, hashCode, copy
     * and toString ignore them, and callers must assign them after construction.
     */
    var logoInfo: AttachmentInfo? = null

    var meta: AccountItemOuterClass.AccountItemMeta? = null

    var logoData: ByteArray = ByteArray(0)

    /**
     * True only when meta is present and its uuid, rendered as hex, equals one fixed constant;
     * with no meta the result is false.
     */
    val isBackupAccount: Boolean
        get() {
            val uuid = this.meta?.uuid ?: return false

            return uuid.toByteArray().hexString == "00000000000000000000000000000001"
        }

    /**
     * Reports true when basic or advanced holds any entry whose field key the template for this
     * identifier does not cover; custom entries are never compared.
     */
    fun isNeedUpdateApp(): Boolean {
        val template = KnownApps.getTemplate(this.identifier)

        if (isEntriesUpdated(this.basic, template.basic)) {
            return true
        }

        if (isEntriesUpdated(this.advanced, template.advanced)) {
            return true
        }

        return false
    }

    val identifierOrAppName: String
        get() = identifier.ifEmpty { appName }

    private fun isEntriesUpdated(
        entries: List<SecretFieldEntry>,
        templates: Array<TemplateField>
    ): Boolean {
        // Works on a copy so the account's own list is untouched. Each template key removes at
        // most one entry, the first match, and whatever is left is unmatched. For example, entries
        // keyed a, b, c against template a, b leave c, so the result is true; entries a, a against
        // template a leave one a, so the result is also true.
        val basicEntries = entries.toMutableList()
        for (templateField in templates) {
            val index = basicEntries.indexOfFirst { it.field.fieldKey == templateField.fieldKey }
            if (index != -1) {
                basicEntries.removeAt(index)
            }
        }

        return basicEntries.isNotEmpty()
    }

    companion object {
        /**
         * Attachments, websites and the Android and iOS fill targets are not read from the backup
         * and keep their empty defaults.
         */
        fun make(backup: AccountItemOuterClass.AccountBackupV20191025): PlainAccount {
            val fillApps = mutableSetOf<String>()
            fillApps.addAll(backup.fillAppList)
            // Include the single app identifier among the fill apps
            if (backup.appIdentifier.isNotEmpty()) {
                // Because fillApps is a set, an appIdentifier that is already in fillAppList is
                // not added twice.
                fillApps.add(backup.appIdentifier)
            }

            val plainAccount = PlainAccount(
                backup.identifier,
                backup.appName,

                backup.basicList.map { SecretFieldEntry(it) },
                backup.advancedList.map { SecretFieldEntry(it) },
                backup.customList.map { SecretFieldEntry(it) },

                fillApps = fillApps,
                title = backup.title,
                tags = backup.tagsList,

                changes = listOf(RevisionHelper.makeRestoreAccountChange())
            )

            // meta is not a constructor parameter, so it is set here on the built object.
            plainAccount.meta = backup.meta

            return plainAccount
        }

        fun makeOld(account: AccountItemOuterClass.OldAccountBackup): PlainAccount {

            // The profile for this identifier converts the old general and secret items into
            // basic, advanced and custom entries, according to the stored version.
            val profile = AccountProfileManager.getAccountProfile(account.identifier)
            val fields = profile.upgradeToEntries(
                account.generalItems,
                account.secretItems,
                account.version.value
            )

            val plainAccount = PlainAccount(
                account.identifier,
                account.appName,

                fields.basic,
                fields.advanced,
                fields.custom,

                // Account in old backup has no attachment

                changes = listOf(RevisionHelper.makeRestoreAccountChange())
            )

            plainAccount.meta = account.meta

            return plainAccount
        }

        /**
         * Needs at least four columns: 0 app name, 1 user name, 2 password, 3 note. Fewer columns
         * throw ArrayIndexOutOfBoundsException. Identifier and version are never set on the
         * builder, so the profile lookup sees the builder defaults.
         */
        fun makeOld(row: Array<String>): PlainAccount {
            val builder = AccountItemOuterClass.OldAccountBackup.newBuilder()
            val backup =
                builder.setGeneral(
                    builder.generalBuilder.addAllItems(
                        listOf(
                            makeGeneralItem("appName", row[0]),
                            makeGeneralItem("userName", row[1]),
                            makeGeneralItem("note", row[3]),
                        )
                    )
                ).setSecret(
                    builder.secretBuilder.addItems(
                        makeSecretItem("password", row[2])
                    )
                ).build()

            return makeOld(backup)
        }

        private fun makeSecretItem(key: String, value: String): AccountItemOuterClass.SecretItem {
            // The secret value is stored as the UTF-8 bytes of the string, copied into a protobuf
            // ByteString.
            return AccountItemOuterClass.SecretItem.newBuilder()
                .setKey(key)
                .setValue(ByteString.copyFrom(value.toByteArray())).build()
        }

        private fun makeGeneralItem(key: String, value: String): AccountItemOuterClass.GeneralItem {
            return AccountItemOuterClass.GeneralItem.newBuilder().setKey(key).setValue(value).build()
        }
    }
}
