/*
 * Keeps one vault account as a directory named by the hex form of its meta uuid. The directory
 * holds a JSON index naming the initial and main revision versions, a revisions folder of
 * read-only encrypted revision files, attachments and logo folders, and an optional delete marker.
 * In memory, secret field data stays encrypted with the per-account AES-256 key from meta, and the
 * plain getters decrypt copies on each call. Factories set meta and then save, which writes the
 * logo, attachments, revision and index in that order. Later, update writes a new revision and
 * moves the index forward. vaultDirectory and meta must be set before any directory or id member
 * is used.
 */
package tech.lorvovio.android.id_guard.model

import android.util.AtomicFile
import androidx.core.util.writeText
import androidx.core.util.writeBytes
import com.google.protobuf.ByteString
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.Serializable
import java.nio.file.Files
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.Date
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlin.io.deleteRecursively
import kotlin.io.readBytes
import kotlin.io.readText
import kotlin.io.writeBytes
import kotlin.io.writeText
import tech.lorvovio.android.id_guard.me.getExportedFileName
import tech.lorvovio.android.id_guard.utils.AesEncryptedData
import tech.lorvovio.android.id_guard.utils.CipherUtil
import tech.lorvovio.android.id_guard.utils.Jason
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils._assert
import tech.lorvovio.android.id_guard.utils.decodeHex
import tech.lorvovio.android.id_guard.utils.hexString
import tech.lorvovio.id_guard.AccountItemOuterClass

/**
 * In basic, advanced and custom, an entry with a secret key and non-empty data holds serialized
 * AesEncryptedData bytes as its data. Every other entry is a plain copy.
 */
@Suppress("DEPRECATION")
class AccountItem : Serializable {

    /**
     * Set by save, by the loaders or by the restore constructor. Its version string is also the
     * file name of the revision inside the revisions folder.
     */
    lateinit var revision: AccountItemOuterClass.Revision

    /**
     * Filled by calculateSortKey, which tryUpdateTemplate and update call.
     */
    lateinit var sortKey: String

    /**
     * Copied from PlainAccount.changes by makeAccount and consumed only by save to build the first
     * revision. update uses its own local list instead.
     */
    var changes: List<AccountItemOuterClass.RevisionChange> = listOf()

    /**
     * Normalized through KnownAppNames.updateIdentifier by makeAccount and the restore
     * constructor. tryUpdateTemplate replaces it when empty.
     */
    var identifier: String = ""
    var title: String = ""
    var appName: String = " "
    /**
     * The four fill collections are sets, so contains and the change calculation compare them
     * without regard to order.
     */
    var fillApps: Set<String> = emptySet()
    var fillWebsites: Set<String> = emptySet()
    var fillAndroids: Set<String> = emptySet()
    var fillIos: Set<String> = emptySet()
    /**
     * Declared as List, so every change goes through reassignment. makeAccount, update and
     * tryUpdateTemplate each replace the whole list.
     */
    private var basic: List<SecretFieldEntry> = mutableListOf()
    private var advanced: List<SecretFieldEntry> = mutableListOf()
    private var custom: List<SecretFieldEntry> = mutableListOf()
    var tags: List<String> = listOf()
        private set
    var meta: AccountItemOuterClass.AccountItemMeta? = null
        private set
    var logoAttachmentInfo: AttachmentInfo? = null
        private set
    /**
     * Every directory getter starts from this value. Reading any of them before it is set throws
     * UninitializedPropertyAccessException, and the public file constructor does not set it.
     */
    private lateinit var vaultDirectory: File
    /**
     * Built from vault and id, so meta must be set as well. Merely reading it creates the
     * directory when it is missing, so read-only callers such as erase also create it first.
     */
    val accountDirectory: File
        get() {
            val account = makeAccountDirectory(vaultDirectory, id)
            if (!account.exists()) {
                account.mkdirs()
            }
            return account
        }
    /**
     * Created on first access, like the revisions and logo folders. Attachment files are named by
     * attachment identifier, so all revisions share them.
     */
    private val attachmentsDirectory: File
        get() {
            val directory = makeAttachmentsDirectory(accountDirectory)
            if (!directory.exists()) {
                directory.mkdirs()
            }
            return directory
        }
    private val revisionsDirectory: File
        get() {
            val revisions = makeRevisionsDirectory(accountDirectory)
            if (!revisions.exists()) {
                revisions.mkdirs()
            }
            return revisions
        }
    /**
     * Only builds the path and creates no file. index throws when the file is absent.
     */
    private val indexFile: File
        get() {
            return makeIndexFile(accountDirectory)
        }
    /**
     * delete writes the current epoch milliseconds into this marker.
     */
    private val deleteFile: File
        get() {
            return makeDeleteFile(accountDirectory)
        }
    /**
     * Parses the marker's text as epoch milliseconds, so a file holding 5000 gives Date(5000). Any
     * failure, such as a missing file or non-numeric text, yields null.
     */
    val deletionTime: Date?
        get() = try {
            Date(deleteFile.readText().toLong())
        } catch (ignored: Throwable) {
            null
        }
    /**
     * readText throws when the file is missing, and !! throws when RepositoryIndex.make cannot
     * parse it.
     */
    val index: RepositoryIndex
        get() = RepositoryIndex.make(indexFile.readText())!!
    /**
     * A revision file is named exactly by its version string.
     */
    private fun makeRevisionFileName(version: String): File =
        File(revisionsDirectory, version)
    private fun makeAttachmentFileName(attachmentId: String): File =
        File(attachmentsDirectory, attachmentId)

    companion object {
        const val extra = "extra"
        private const val tag = "AccountItem"
        // Hex text whose decoded bytes become the uuid of the backup account. As a result, that
        // account's id and directory name equal this string.
        const val backupFileName = "00000000000000000000000000000001"

        // Overwrites plain.meta on the caller's object before building the account.
        @Throws(IOException::class)
        fun makeBackupAccount(vault: File, plain: PlainAccount): AccountItem {
            plain.meta = makeBackupAccountMeta()
            return AccountItem(vault, plain)
        }

        // Unrecognized source strings end up as unknownSource through getAccountSource.
        @Throws(IOException::class)
        fun makeNewAccount(
            vault: File, source: String, plain: PlainAccount
        ): AccountItem {
            plain.meta = makeNewAccountMeta(source)
            return AccountItem(vault, plain)
        }

        // Needs plain.meta to be non-null. The uuid is kept only when it is 16 bytes, and a
        // freshly generated key is passed to newBuilder.
        @Throws(IOException::class)
        fun makeRestoredAccount(vault: File, plain: PlainAccount): AccountItem {
            plain.meta = makeRestoreMeta(plain.meta!!)
            return AccountItem(vault, plain)
        }

        // Copies the identifier, app name, title, tags and the three field lists from the shared
        // proto. Fill lists and logo are not carried over. The account gets a new uuid and key,
        // with source set to shared.
        @Throws(IOException::class)
        fun makeSharedAccount(
            vault: File, shared: AccountItemOuterClass.AccountV202204
        ): AccountItem {
            val basicFields = shared.basicList.map { SecretFieldEntry(it) }
            val advancedFields = shared.advancedList.map { SecretFieldEntry(it) }
            val customFields = shared.customList.map { SecretFieldEntry(it) }
            val shareAccount = PlainAccount(
                shared.identifier,
                shared.appName,
                basicFields, advancedFields, customFields, title = shared.title,
                tags = shared.tagsList
            )
            shareAccount.meta = makeNewAccountMeta("shared")
            return AccountItem(vault, shareAccount)
        }

        // An attachment file that is missing or unreadable becomes an empty array.
        // saveAttachmentFiles then accepts it, because a missing stored file also reads back as
        // empty. An empty logo makes saveLogoFile a no-op. The new index starts with initial and
        // main both set to the imported revision's version.
        @Throws(IOException::class)
        fun makeRestoredAccount(
            vault: File, account: AccountItemOuterClass.AccountV202204,
            logoDirectory: File, attachmentDirectory: File
        ): AccountItem {
            val logo = account.readLogo(logoDirectory) ?: byteArrayOf()
            val attachments = account.attachments.map { it.identifier }
                .map {
                    it to (try {
                        File(attachmentDirectory, it).readBytes()
                    } catch (e: Throwable) {
                        null
                    } ?: byteArrayOf())
                }.toMap()
            val aesKey = CipherUtil.makeAes256Key().encoded
            val item = AccountItem(vault, account, aesKey, attachments)
            item.saveLogoFile(logo)
            item.saveRevisionFile()
            item.saveIndex(RepositoryIndex(item.revision.version, item.revision.version))
            return item
        }

        // Each call generates a new random uuid and AES-256 key. The creation date is stored in
        // epoch seconds (time / 1000).
        private fun makeNewMetaBuilder(): AccountItemOuterClass.AccountItemMeta.Builder {
            val aesKey = CipherUtil.makeAes256Key().encoded
            return AccountItemOuterClass.AccountItemMeta.newBuilder()
                .setSource(AccountItemOuterClass.AccountItemMeta.AccountSource.create)
                .setUuid(ByteString.copyFrom(CipherUtil.makeUUID()))
                .setAccountKey(ByteString.copyFrom(aesKey))
                .setCreationDate(Date().time / 1000)
        }

        // The uuid is fixed, so every backup account built in the same vault maps to the same
        // account directory.
        private fun makeBackupAccountMeta(): AccountItemOuterClass.AccountItemMeta {
            return makeNewMetaBuilder()
                .setSource(getAccountSource("create"))
                .setUuid(ByteString.copyFrom(backupFileName.decodeHex()))
                .build()
        }

        private fun makeNewAccountMeta(source: String): AccountItemOuterClass.AccountItemMeta {
            return makeNewMetaBuilder().setSource(getAccountSource(source)).build()
        }

        // Records the restore time in epoch seconds. The given meta's uuid is kept or replaced
        // through makeAccountUuid.
        private fun makeRestoreMeta(meta: AccountItemOuterClass.AccountItemMeta): AccountItemOuterClass.AccountItemMeta {
            val aesKey = CipherUtil.makeAes256Key().encoded
            return meta.newBuilder(aesKey)
                .setUuid(ByteString.copyFrom(makeAccountUuid(meta.uuid.toByteArray())))
                .setRestoreTime(Date().time / 1000)
                .build()
        }

        // Accepts only 16-byte uuids. Any other length, including an empty array, gets a new
        // random uuid.
        private fun makeAccountUuid(id: ByteArray): ByteArray {
            return if (id.size != 16) CipherUtil.makeUUID() else id
        }

        private fun getAccountSource(source: String): AccountItemOuterClass.AccountItemMeta.AccountSource {
            return when (source) {
                "create" -> AccountItemOuterClass.AccountItemMeta.AccountSource.create
                "shared" -> AccountItemOuterClass.AccountItemMeta.AccountSource.shared
                "signup" -> AccountItemOuterClass.AccountItemMeta.AccountSource.signup
                "imported" -> AccountItemOuterClass.AccountItemMeta.AccountSource.imported
                else -> AccountItemOuterClass.AccountItemMeta.AccountSource.unknownSource
            }
        }

        // Path.startsWith compares whole path components, so the assertion needs directory to lie
        // inside vault. Returns null when the index is missing or unparsable, and throws when the
        // revision it names cannot be read.
        fun loadFromVault(vault: File, directory: File): AccountItem? {
            _assert(directory.toPath().startsWith(vault.toPath()))

            val indexFile = makeIndexFile(directory)
            if (!indexFile.exists()) {
                return null
            }
            val index = RepositoryIndex.make(indexFile.readText()) ?: return null

            val revisionFile = File(makeRevisionsDirectory(directory), index.main)
            return AccountItem(vault, revisionFile)
        }

        private fun makeAccountDirectory(vault: File, id: String): File =
            File(vault, id)

        fun makeIndexFile(directory: File): File =
            File(directory, "index")

        private fun makeDeleteFile(directory: File): File =
            File(directory, "delete")

        fun makeRevisionsDirectory(directory: File): File =
            File(directory, "revisions")

        fun makeAttachmentsDirectory(directory: File): File =
            File(directory, "attachments")

        fun makeLogoDirectory(directory: File): File =
            File(directory, "logo")

        fun getTag(): String = tag
    }

    /**
     * Reads only the older per-file formats and never sets vaultDirectory. upgradeToV202204
     * assigns it before touching any folder. Any other version throws RuntimeException.
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    constructor(file: File) {
        val accountV = FileInputStream(file).use {
            AccountItemOuterClass.AccountItem.parseFrom(it)
        }
        when (accountV.version) {
            AccountItemOuterClass.AccountItemVersion.accountItemV20191025 ->
                loadFromFileV20191025(accountV)
            AccountItemOuterClass.AccountItemVersion.accountItemV20190220 ->
                loadFromFileV20190220(accountV)
            AccountItemOuterClass.AccountItemVersion.accountItemV20190719 ->
                loadFromFileV20190719(accountV)
            AccountItemOuterClass.AccountItemVersion.accountItemV20210113 -> {
                loadFromFileV20210113(accountV)
            }
            else -> {
                throw RuntimeException("unsupported account item version ${accountV.version}")
            }
        }
    }

    /**
     * Assigns vaultDirectory before parsing so the loaded item can reach its folders. Only the two
     * current formats are accepted, and any other version throws.
     */
    private constructor(vault: File, file: File) {
        vaultDirectory = vault
        val accountV = FileInputStream(file).use {
            AccountItemOuterClass.AccountItem.parseFrom(it)
        }
        when (accountV.version) {
            AccountItemOuterClass.AccountItemVersion.accountItemV202104 ->
                loadFromFileV202104(accountV)

            AccountItemOuterClass.AccountItemVersion.accountItemV202204 ->
                loadFromFileV202204(accountV)

            else -> throw RuntimeException("unsupported account item version ${accountV.version}")
        }
    }

    /**
     * A null revision makes save build the first revision from the changes carried by the
     * PlainAccount.
     */
    @Throws(IOException::class)
    private constructor(vault: File, plainAccount: PlainAccount) {
        save(vault, plainAccount, null)
    }

    /**
     * Imports a plain proto revision under the given key. It saves the attachments but writes no
     * revision or index, so callers follow it with saveRevisionFile and, for a new account,
     * saveIndex.
     */
    private constructor(vaultDirectory: File, plainAccount: AccountItemOuterClass.AccountV202204,
                        aesKey: ByteArray, attachments: Map<String, ByteArray>) {
        this.vaultDirectory = vaultDirectory
        identifier = KnownAppNames.updateIdentifier(plainAccount.identifier)
        title = plainAccount.title
        appName = plainAccount.appName
        plainAccount.fillAppList.toSet().let { fillApps = it }
        plainAccount.fillWebsiteList.toSet().let { fillWebsites = it }
        plainAccount.fillAndroidList.toSet().let { fillAndroids = it }
        plainAccount.fillIosList.toSet().let { fillIos = it }

        // Must run before makeCipherEntries, because encrypt reads the account key from meta.
        meta = plainAccount.meta.newBuilder(aesKey).build()

        basic = plainAccount.basicList.map { SecretFieldEntry(it) }
        // The proto holds plain values, so each list is rebuilt in cipher form right after it is
        // read.
        basic = makeCipherEntries(basic)
        advanced = plainAccount.advancedList.map { SecretFieldEntry(it) }
        advanced = makeCipherEntries(advanced)
        custom = plainAccount.customList.map { SecretFieldEntry(it) }
        custom = makeCipherEntries(custom)
        tags = plainAccount.tagsList
        revision = plainAccount.revision
        logoAttachmentInfo = AttachmentInfo.make(plainAccount.logo)
        // Runs once all fields are set. It may fill an empty identifier, reconciles basic and
        // advanced with the template, and recomputes sortKey.
        tryUpdateTemplate()

        saveAttachmentFiles(attachments)
    }

    /**
     * Each access reads and decrypts every file in the revisions folder. Files that fail to load
     * are dropped silently, and the rest are ordered newest revision time first.
     */
    val allRevisions: List<AccountItem>
        get() {
            return revisionsDirectory.listFiles()!!.mapNotNull {
                try {
                    AccountItem(vaultDirectory, it)
                } catch (e: Throwable) {
                    null
                }
            }.sortedByDescending { it.revision.time }
        }

    /**
     * Loads the revision named by the index's main version from disk, which can differ from the
     * revision held by this instance.
     */
    val headRevision: AccountItem
        get() = AccountItem(vaultDirectory, File(revisionsDirectory, index.main))

    private val logoDirectory: File
        get() {
            val directory = makeLogoDirectory(accountDirectory)
            if (!directory.exists()) {
                directory.mkdirs()
            }
            return directory
        }
    private val logoFile: File?
        get() {
            return logoAttachmentInfo?.let { File(logoDirectory, it.identifier) }
        }

    /**
     * Returns an empty array when there is no logo info, the file is missing or decryption fails.
     */
    val logoAttachmentData: ByteArray
        get() = logoFile?.let {
            try {
                decrypt(AccountItemOuterClass.AesEncryptedData.parseFrom(it.readBytes()))
            } catch (e: Throwable) {
                null
            }
        } ?: byteArrayOf()

    /**
     * Appends only the new tags and keeps the existing order. Tags [a, b] plus [b, c, c] give [a,
     * b, c]. Nothing is written to disk.
     */
    fun addTags(add: List<String>) {
        tags = tags.plus(add.toSet().minus(tags.toSet()))
    }

    /**
     * Decrypts on every call, so repeated reads cost one decryption per secret entry each time.
     */
    val plainBasic: List<SecretFieldEntry>
        get() = makePlainEntries(basic)

    val plainAdvanced: List<SecretFieldEntry>
        get() = makePlainEntries(advanced)

    val plainCustom: List<SecretFieldEntry>
        get() = makePlainEntries(custom)

    /**
     * Lists custom, then basic, then advanced attachments. Entries whose value AttachmentInfo.make
     * rejects are skipped.
     */
    val attachments: List<AttachmentInfo>
        get() {
            return makeAttachmentInfo(custom) + makeAttachmentInfo(basic) + makeAttachmentInfo(advanced)
        }

    private fun makeAttachmentInfo(entries: List<SecretFieldEntry>): List<AttachmentInfo> {
        return entries.filter {
            it.key == FieldKey.Attachment
        }.mapNotNull {
            AttachmentInfo.make(it.value)
        }
    }

    /**
     * Logs the failure and returns null when the file is missing or cannot be parsed or decrypted.
     */
    fun getPlainAttachment(attachmentId: String): ByteArray? {
        return try {
            val encryptedData = AccountItemOuterClass.AesEncryptedData.parseFrom(
                makeAttachmentFileName(attachmentId).readBytes()
            )
            decrypt(encryptedData)
        } catch (e: Exception) {
            Log.e(tag, "failed to decrypt attachment $attachmentId", e)
            null
        }
    }

    /**
     * Throws when meta is null. This hex string also names the account directory.
     */
    val id: String
        get() {
            val uuid = meta!!.uuid.toByteArray()
            return uuid.hexString
        }

    /**
     * Both getters search only basic entries, taking the first non-empty entry with the given key
     * and decrypting it when the key is secret.
     */
    val userName: String?
        get() = getFirstEntryValue(FieldKey.UserName)

    val password: String?
        get() = getFirstEntryValue(FieldKey.Password)

    /**
     * Packs every loadable revision in plain form, with meta passed through makeMetaBackup. The
     * current index versions travel with it so a restore can check initial and main.
     */
    fun makeRepositoryBackup(): AccountItemOuterClass.RepositoryBackupV202204 {
        val revisions = allRevisions.map {
            it.getPlainAccountV202204()
        }
        return AccountItemOuterClass.RepositoryBackupV202204.newBuilder()
            .setInitial(index.initial)
            .setMain(index.main)
            .addAllRevisions(revisions)
            .build()
    }

    /**
     * Decrypts every file in the logo folder into a file of the same name in directory. Targets
     * that already exist and files that fail to decrypt are left out of the result, and null means
     * the folder could not be listed.
     */
    fun backupLogos(directory: File): List<File>? {
        return logoDirectory.list()?.mapNotNull {
            decryptFile(File(logoDirectory, it), File(directory, it))
        }
    }

    /**
     * Exports only the current logo, under the name from getExportedFileName.
     */
    fun exportLogo(directory: File): File? {
        return logoAttachmentInfo?.let {
            decryptFile(File(logoDirectory, it.identifier), File(directory, getExportedFileName(it)))
        }
    }

    /**
     * Never overwrites: an existing target returns null just like a decryption failure. Errors
     * from writeBytes are not caught.
     */
    private fun decryptFile(source: File, target: File): File? {
        if (!target.exists()) {
            val data = try {
                val encryptedData = AccountItemOuterClass.AesEncryptedData.parseFrom(source.readBytes())
                decrypt(encryptedData)
            } catch (e: Throwable) {
                null
            }
            if (data != null) {
                target.writeBytes(data)
                return target
            }
        }
        return null
    }

    /**
     * Covers every stored attachment, including ones referenced only by older revisions, while
     * exportAttachments covers only the current entries.
     */
    fun backupAttachments(directory: File): List<File>? {
        val attachments = attachmentsDirectory.list()
        return attachments?.mapNotNull {
            decryptFile(File(attachmentsDirectory, it), File(directory, it))
        }
    }

    fun exportAttachments(directory: File) {
        attachments.forEach {
            decryptFile(File(attachmentsDirectory, it.identifier), File(directory, getExportedFileName(it)))
        }
    }

    /**
     * Secret fields are decrypted here, so the result holds plaintext. The logo is stored as JSON,
     * or as an empty string when there is none.
     */
    private fun getPlainAccountV202204(): AccountItemOuterClass.AccountV202204 {
        return AccountItemOuterClass.AccountV202204.newBuilder()
            .setIdentifier(identifier)
            .setTitle(title)
            .setAppName(appName)
            .addAllFillApp(fillApps.toList())
            .addAllFillWebsite(fillWebsites.toList())
            .addAllFillAndroid(fillAndroids.toList())
            .addAllFillIos(fillIos.toList())
            .setMeta(makeMetaBackup())
            .addAllBasic(makeFieldEntries(plainBasic))
            .addAllAdvanced(makeFieldEntries(plainAdvanced))
            .addAllCustom(makeFieldEntries(plainCustom))
            .addAllTags(tags)
            .setRevision(revision)
            .setLogo(logoAttachmentInfo?.let {
                Jason.toSafeJson(it)
            } ?: "")
            .build()
    }

    /**
     * Carries only the name fields, tags and non-attachment entries in decrypted form. Fill lists,
     * meta, revision and logo are left out.
     */
    val shareToExtension: AccountItemOuterClass.AccountV202204
        get() {
            return AccountItemOuterClass.AccountV202204.newBuilder()
                .setIdentifier(identifier)
                .setTitle(title)
                .setAppName(appName)
                .addAllBasic(makeFieldEntries(filterNotAttachment(plainBasic)))
                .addAllAdvanced(makeFieldEntries(filterNotAttachment(plainAdvanced)))
                .addAllCustom(makeFieldEntries(filterNotAttachment(plainCustom)))
                .addAllTags(tags)
                .build()
        }

    private fun filterNotAttachment(entries: List<SecretFieldEntry>) = entries.filter {
        it.key != FieldKey.Attachment
    }

    val isBackupAccount: Boolean get() = id == backupFileName

    /**
     * The emptiness filter looks at the stored entry before decryption, and only basic entries are
     * searched.
     */
    fun getFirstEntryValue(field: TemplateField): String? {
        val entry = basic.asSequence()
            .filter { it.value.isNotEmpty() }
            .firstOrNull { it.field == field } ?: return null
        return getPlainValue(entry)
    }

    /**
     * Decides on key.isSecret, while makePlainEntry itself tests entry.isSecret.
     */
    private fun getPlainValue(plainValue: SecretFieldEntry): String =
        if (plainValue.key.isSecret) makePlainEntry(plainValue).value
        else plainValue.value

    fun getFirstEntryValue(key: FieldKey): String? {
        val entry = basic.asSequence()
            .filter { it.value.isNotEmpty() }
            .firstOrNull { it.key == key } ?: return null
        return getPlainValue(entry)
    }

    /**
     * Decrypts first and removes empty values afterwards. Results come in basic, custom, advanced
     * order.
     */
    fun getEntries(key: FieldKey): List<SecretFieldEntry> =
        (plainBasic.filter { it.key == key } +
                plainCustom.filter { it.key == key } +
                plainAdvanced.filter { it.key == key }).filter { it.value.isNotEmpty() }

    fun isSameUuid(uuid: ByteArray): Boolean =
        Arrays.equals(uuid, meta!!.uuid.toByteArray())

    @Suppress("SpellCheckingInspection")
    fun contains(plain: PlainAccount): Boolean {
        if (plain.identifier.isNotEmpty() && plain.identifier != identifier) {
            return false
        }
        if (title != plain.title)
            return false
        if (appName != plain.appName)
            return false
        if (fillApps != plain.fillApps)
            return false
        if (fillWebsites != plain.fillWebsites)
            return false
        if (fillAndroids != plain.fillAndroids)
            return false
        if (fillIos != plain.fillIos)
            return false

        if (!contains(plainBasic, plain.basic))
            return false
        if (!contains(plainAdvanced, plain.advanced))
            return false
        if (plain.tags.any { it !in tags }) return false

        return contains(plainCustom, plain.custom)
    }

    @Throws(IOException::class)
    fun update(plain: PlainAccount): Boolean {
        val changes = calculateChanges(plain)
        if (changes.isEmpty()) {
            Log.d(tag, "update changes.isEmpty()")
            return false
        }

        saveAttachmentFiles(plain.attachment)

        identifier = plain.identifier
        title = plain.title
        appName = plain.appName
        fillApps = plain.fillApps
        fillWebsites = plain.fillWebsites
        fillAndroids = plain.fillAndroids
        fillIos = plain.fillIos
        basic = makeCipherEntries(plain.basic)
        advanced = makeCipherEntries(plain.advanced)
        // Re-encrypting with the existing account key keeps older revisions readable under the
        // same meta.
        custom = makeCipherEntries(plain.custom)
        tags = plain.tags
        // saveLogoFile skips the write when a file for this logo identifier already exists.
        logoAttachmentInfo = plain.logoInfo
        saveLogoFile(plain.logoData)
        revision = RevisionHelper.makeNewRevision(changes, revision.version)
        saveRevisionFile()

        saveIndex(index.update(revision.version))
        calculateSortKey()
        return true
    }

    @Throws(IOException::class)
    private fun save(vault: File, plainAccount: PlainAccount, revision: AccountItemOuterClass.Revision?) {
        vaultDirectory = vault
        makeAccount(plainAccount)
        this.revision = revision ?: RevisionHelper.makeNewRevision(changes)
        saveLogoFile(plainAccount.logoData)
        saveAttachmentFiles(plainAccount.attachment)
        saveRevisionFile()
        saveIndex(RepositoryIndex(this.revision.version, this.revision.version))

        // read the saved revision back and verify it matches
        val check = AccountItem(vaultDirectory, makeRevisionFileName(this.revision.version))
        _assert(check.identifier == identifier)
        _assert(check.appName == appName)
        _assert(check.title == title)
        for (index in check.basic.indices) {
            _assert(check.basic[index].key == basic[index].key)
            _assert(Arrays.equals(check.basic[index].data, basic[index].data))
        }
    }

    /**
     * Writes the marker first, then moves the account directory to
     * deletedVaultDirectory/<millis>/<id>. Date is read twice, so the marker time and the folder
     * name can differ slightly. An IOException returns false, possibly after the marker was
     * already written.
     */
    fun delete(deletedVaultDirectory: File): Boolean {
        try {
            deleteFile.writeText(Date().time.toString())
            val directory = File(deletedVaultDirectory, Date().time.toString())
            if (!directory.exists()) {
                directory.mkdirs()
            }
            Files.move(this.accountDirectory.toPath(), File(directory, id).toPath())
        } catch (e: IOException) {
            return false
        }
        return true
    }

    /**
     * Takes the file from the shared AttachmentInfo.attachmentsDirectory and puts it in this
     * account's folder under the same name.
     */
    @Throws(IOException::class)
    private fun moveOldAttachment(fileName: String, directory: File) {
        val from = File(AttachmentInfo.attachmentsDirectory, fileName)
        val to = File(directory, fileName)
        moveFile(from, to)
    }

    @Throws(IOException::class)
    private fun moveFile(oldFile: File, newFile: File) {
        // The move is attempted only when the source exists, so Files.move throws when the target
        // already exists.
        if (oldFile.exists()) {
            Files.move(oldFile.toPath(), newFile.toPath())
        }
    }

    /**
     * Sets the vault first, then writes the index with initial and main both equal to the current
     * version. It moves the logo and attachments into the account folders and writes the revision
     * in the new format. The source file is deleted last, so an exception earlier on leaves it in
     * place.
     */
    @Throws(IOException::class)
    fun upgradeToV202204(source: File, vault: File) {
        vaultDirectory = vault

        indexFile.writeText(Jason.toSafeJson(RepositoryIndex(revision.version, revision.version)))
        logoAttachmentInfo?.let {
            moveOldAttachment(it.identifier, logoDirectory)
        }
        attachments.forEach {
            moveOldAttachment(it.identifier, attachmentsDirectory)
        }

        saveRevisionFile()
        source.delete()
    }

    @Throws(IOException::class)
    private fun saveIndex(index: RepositoryIndex) {
        AtomicFile(indexFile).writeText(Jason.toSafeJson(index))
    }

    /**
     * Does nothing without logo info or data. A file that already exists is never rewritten, since
     * logo files are named by identifier and kept read-only.
     */
    private fun saveLogoFile(logoData: ByteArray) {
        if (logoAttachmentInfo != null && logoData.isNotEmpty()) {
            val file = logoFile!!
            if (file.exists()) return

            val encryptedData = encrypt(logoData).serialize()
            file.writeBytes(encryptedData)
            file.setReadOnly()
        }
    }

    @Throws(IOException::class)
    private fun saveRevisionFile() {
        val plainAccount = AccountItemOuterClass.AccountV202204.newBuilder()
            .setIdentifier(identifier)
            .setAppName(appName)
            .setTitle(title)
            .addAllFillApp(fillApps)
            .addAllFillWebsite(fillWebsites)
            .addAllFillAndroid(fillAndroids)
            .addAllFillIos(fillIos)
            .setMeta(meta!!)
            .addAllBasic(makeFieldEntries(basic))
            .addAllAdvanced(makeFieldEntries(advanced))
            .addAllCustom(makeFieldEntries(custom))
            .addAllTags(tags)
            .setRevision(revision)
            .setLogo(logoAttachmentInfo?.let {
                Jason.toSafeJson(it)
            } ?: "")
            .build()

        val encryptedData = Passport.main.encryptData(plainAccount.toByteArray())
        val encryptedAccount = AccountItemOuterClass.AccountItem.newBuilder()
            .setVersion(AccountItemOuterClass.AccountItemVersion.accountItemV202204)
            .setData(ByteString.copyFrom(encryptedData.serialize()))
            .build()

        val file = makeRevisionFileName(revision.version)
        AtomicFile(file).writeBytes(encryptedAccount.toByteArray())
        file.setReadOnly()
    }

    /**
     * When the file exists or the data is empty, nothing is written, and _assert checks that the
     * stored plaintext equals data, with a missing file counting as empty. So empty data with no
     * file passes, while new bytes under an existing identifier fail the assertion. Otherwise the
     * data is encrypted into a new read-only file.
     */
    private fun saveAttachmentFiles(attachment: Map<String, ByteArray>) {
        attachment.forEach { (attachmentId, data) ->
            val file = makeAttachmentFileName(attachmentId)
            if (file.exists() || data.isEmpty()) {
                val savedData = getPlainAttachment(attachmentId) ?: byteArrayOf()
                _assert(data.contentEquals(savedData))
            } else {
                val encryptedData = encrypt(data).serialize()
                file.writeBytes(encryptedData)
                file.setReadOnly()
            }
        }
    }

    /**
     * An empty identifier becomes the allowed template for appName. Only basic and advanced are
     * reconciled with the template, while custom is left as is.
     */
    private fun tryUpdateTemplate() {
        if (identifier.isEmpty()) {
            identifier = KnownApps.getAllowedTemplate(appName).identifier
        }
        val template = KnownApps.getTemplate(identifier)

        basic = template.updateBasicFields(basic)
        advanced = template.updateAdvancedFields(advanced)

        calculateSortKey()
    }

    private fun makePlainEntries(entries: List<SecretFieldEntry>): List<SecretFieldEntry> {
        return entries.map { makePlainEntry(it) }
    }

    private fun makeFieldEntries(entries: List<SecretFieldEntry>): List<AccountItemOuterClass.FieldEntry> {
        return entries.map { it.fieldEntry }
    }

    /**
     * On decryption failure it logs and returns the stored entry, which still holds cipher bytes.
     * Non-secret or empty entries are copied.
     */
    private fun makePlainEntry(entry: SecretFieldEntry): SecretFieldEntry {
        return if (entry.isSecret && entry.data.isNotEmpty()) {
            try {
                val encryptedData = AccountItemOuterClass.AesEncryptedData.parseFrom(entry.data)
                entry.copy(decrypt(encryptedData))
            } catch (e: Exception) {
                Log.e(tag, "failed to decrypt ${entry.localizedName} account $id", e)
                entry
            }
        } else {
            entry.copyOf()
        }
    }

    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    /**
     * Uses the account key from meta and the IV stored next to the ciphertext.
     */
    private fun decrypt(encryptedData: AccountItemOuterClass.AesEncryptedData): ByteArray {
        return CipherUtil.aes256Decrypt(
            meta!!.accountKey.toByteArray(),
            encryptedData.data.toByteArray(), encryptedData.iv.toByteArray()
        )
    }

    private fun makeCipherEntries(plainEntries: List<SecretFieldEntry>): List<SecretFieldEntry> {
        return plainEntries.map { makeCipherEntry(it) }
    }

    /**
     * Empty secret data stays empty, because encrypt asserts non-empty input.
     */
    private fun makeCipherEntry(entry: SecretFieldEntry): SecretFieldEntry {
        return if (entry.isSecret && entry.data.isNotEmpty()) {
            encrypt(entry)
        } else {
            entry.copyOf()
        }
    }

    private fun encrypt(entry: SecretFieldEntry): SecretFieldEntry {
        return entry.copy(encrypt(entry.data).serialize())
    }

    private fun encrypt(data: ByteArray): AesEncryptedData {
        _assert(data.isNotEmpty())
        return CipherUtil.aes256Encrypt(meta!!.accountKey.toByteArray(), data)
    }

    /**
     * An empty request is contained trivially. Otherwise each entry must match individually.
     */
    private fun contains(plainAll: List<SecretFieldEntry>, plainEntries: List<SecretFieldEntry>): Boolean {
        if (plainEntries.isEmpty()) return true
        return plainEntries.all { contains(plainAll, it) }
    }

    /**
     * An entry with empty data matches anything, so blank fields in a PlainAccount never cause a
     * mismatch.
     */
    private fun contains(plainAll: List<SecretFieldEntry>, plainEntry: SecretFieldEntry): Boolean {
        if (plainEntry.data.isEmpty()) return true
        return plainAll.any { it.key == plainEntry.key && Arrays.equals(it.data, plainEntry.data) }
    }

    /**
     * Needs plain.meta to be non-null. meta is assigned before makeCipherEntries because
     * encryption reads its account key.
     */
    fun makeAccount(plain: PlainAccount) {
        identifier = KnownAppNames.updateIdentifier(plain.identifier)
        title = plain.title
        appName = plain.appName
        fillApps = plain.fillApps
        fillWebsites = plain.fillWebsites
        fillAndroids = plain.fillAndroids
        fillIos = plain.fillIos
        meta = plain.meta!!
        basic = makeCipherEntries(plain.basic)
        advanced = makeCipherEntries(plain.advanced)
        custom = makeCipherEntries(plain.custom)
        tags = plain.tags
        changes = plain.changes
        logoAttachmentInfo = plain.logoInfo

        tryUpdateTemplate()
    }

    /**
     * Stores the field lists as given, without makeCipherEntries, unlike the PlainAccount
     * overload. Entries are therefore expected in cipher form.
     */
    fun makeAccount(identifier: String, title: String, appName: String,
                    fillApps: Set<String>, fillWebsites: Set<String> = setOf(),
                    fillAndroids: Set<String> = setOf(), fillIos: Set<String> = setOf(),
                    meta: AccountItemOuterClass.AccountItemMeta,
                    basic: List<SecretFieldEntry>, advanced: List<SecretFieldEntry>, custom: List<SecretFieldEntry>,
                    tags: List<String>, logoInfo: AttachmentInfo?) {
        this.identifier = KnownAppNames.updateIdentifier(identifier)
        this.title = title
        this.appName = appName
        this.fillApps = fillApps
        this.fillWebsites = fillWebsites
        this.fillAndroids = fillAndroids
        this.fillIos = fillIos
        this.meta = meta
        this.basic = basic
        this.advanced = advanced
        this.custom = custom
        this.tags = tags
        this.logoAttachmentInfo = logoInfo

        tryUpdateTemplate()
    }

    /**
     * Rebuilds meta through newBuilder with an empty key argument for use in backups.
     */
    private fun makeMetaBackup(): AccountItemOuterClass.AccountItemMeta {
        return meta!!.newBuilder(byteArrayOf()).build()
    }

    /**
     * A null version returns this instance. Otherwise the named revision file is loaded, and it
     * throws when that file is missing.
     */
    fun getRevision(revision: String?): AccountItem {
        if (revision == null) return this
        return AccountItem(vaultDirectory, makeRevisionFileName(revision))
    }

    /**
     * Requires the same initial version on both sides and imports only revisions whose version is
     * missing locally, encrypting them with this account's key. With local {v1, v2} and remote
     * {v1, v2, v3}, only v3 is written. The newest revision by time then becomes main if it
     * differs. With nothing new, it asserts main exists locally and returns false.
     */
    @Throws(IOException::class)
    fun restoreRevisions(repository: AccountItemOuterClass.RepositoryBackupV202204,
                         logoDirectory: File, attachmentDirectory: File): Boolean {
        _assert(repository.initial == index.initial)
        val localVersions = revisionsDirectory.list()!!.toSet()
        val newRemoteRevisions = repository.revisionsList.filter {
            it.revision.version !in localVersions
        }
        if (newRemoteRevisions.isEmpty()) {
            _assert(repository.main in localVersions)
            Log.d(tag, "repository $id has no new revisions, ${repository.main} exists")
            return false
        }
        newRemoteRevisions.forEach {
            _assert(id == it.meta.id)
            val attachments = it.attachments.map { attachment ->
                attachment.identifier
            }.map { attachmentIdentifier ->
                attachmentIdentifier to (try {
                    File(attachmentDirectory, attachmentIdentifier).readBytes()
                } catch (e: Throwable) {
                    null
                } ?: byteArrayOf())
            }.toMap()
            val item = AccountItem(vaultDirectory, it, meta!!.accountKey.toByteArray(), attachments)
            val logo = it.readLogo(logoDirectory)
            // The logo is saved only when the revision names one and its file was read with
            // content.
            if (it.logoIdentifier != null &&
                logo != null && logo.isNotEmpty()) {
                item.saveLogoFile(logo)
            }
            item.saveRevisionFile()
            Log.d(tag, "saved new revision ${it.revision.version}")
        }

        Log.d(tag, "local revisions ${localVersions.joinToString()}; " +
                "remote revisions ${repository.revisionsList.joinToString { it.revision.version }}; " +
                "new revisions ${newRemoteRevisions.joinToString { it.revision.version }}")

        // allRevisions is sorted newest first, so the head is the latest revision by time,
        // whichever side it came from.
        val head = allRevisions.first()
        if (head.revision.version != index.main) {
            saveIndex(RepositoryIndex(repository.initial, head.revision.version))
        }
        return true
    }

    /**
     * Works like restoreRevisions, but reads revisions, logos and attachments from maps and keeps
     * the local initial version. A revision whose logo identifier is absent from logos throws at
     * the !! lookup.
     */
    @Throws(IOException::class)
    private fun restoreDeletedRevisions(
        main: String,
        revisions: Map<String, AccountItemOuterClass.AccountV202204>,
        logos: Map<String, ByteArray>,
        attachments: Map<String, ByteArray>
    ): Boolean {
        val localVersions = revisionsDirectory.list()!!.toSet()
        val newRevisions = revisions.filter { it.value.revision.version !in localVersions }
        if (newRevisions.isEmpty()) {
            _assert(main in localVersions)
            Log.d(tag, "repository $id has no new revisions, $main exists")
            return false
        }
        newRevisions.forEach {
            val item = AccountItem(vaultDirectory, it.value, meta!!.accountKey.toByteArray(), attachments)
            val attachmentInfo = AttachmentInfo.make(it.value.logo)
            if (attachmentInfo != null) {
                val logo = logos[attachmentInfo.identifier]!!
                item.saveLogoFile(logo)
            }
            item.saveRevisionFile()
            Log.d(tag, "saved new revision ${it.value.revision.version}")
        }

        Log.d(tag, "local revisions ${localVersions.joinToString()}; " +
                "remote revisions ${revisions.keys.joinToString()}; " +
                "new revisions ${newRevisions.keys.joinToString()}")

        val localIndex = index
        val head = allRevisions.first()
        if (head.revision.version != localIndex.main) {
            saveIndex(RepositoryIndex(localIndex.initial, head.revision.version))
            Log.d(tag, "repository $id update local ${localIndex.main} ${revision.time} and remote $main " +
                    "${head.revision.time} to main ${head.revision.version}")
        }
        return true
    }

    @Throws(IOException::class)
    fun restoreFromDeleted(vaultDirectory: File) {
        _assert(AccountManager.main.getAccountItemById(id) == null)
        val directory = File(vaultDirectory, id)
        if (directory.exists()) {
            File(vaultDirectory, id).deleteRecursively()
        }
        Files.move(this.accountDirectory.toPath(), directory.toPath())
        this.vaultDirectory = vaultDirectory
        deleteFile.delete()
    }

    @Throws(IOException::class)
    fun restoreDeletedAccount(deleted: AccountItem) {
        // revisions
        val deletedRevisions = deleted.allRevisions.map { it.getPlainAccountV202204() }
            .associateBy { it.revision.version }

        // logos
        val remoteLogos = deleted.allRevisions.filter {
            it.logoAttachmentData.isNotEmpty() && it.logoAttachmentInfo != null
        }.associate {
            it.logoAttachmentInfo!!.identifier to it.logoAttachmentData
        }

        // attachments
        val remoteAttachments = mutableMapOf<String, ByteArray>()
        deleted.allRevisions.forEach { revision ->
            revision.attachments.forEach {
                remoteAttachments.putIfAbsent(it.identifier, revision.getPlainAttachment(it.identifier) ?: byteArrayOf())
            }
        }

        // restore
        restoreDeletedRevisions(deleted.index.main, deletedRevisions, remoteLogos, remoteAttachments)
        deleted.accountDirectory.deleteRecursively()
    }

    /**
     * Deletes the whole account folder and returns false when any part fails to delete.
     */
    fun erase(): Boolean {
        return accountDirectory.deleteRecursively()
    }
}

val AccountItem.isPaymentCard: Boolean get() = identifier == "paymentCard"

/**
 * Reads the first decrypted basic entry for the card number field, or an empty string when there
 * is none.
 */
val AccountItem.cardNumber: String get() = plainBasic.firstOrNull { it.field == TemplateField.cardNumber }?.value ?: ""

/**
 * Falls back to the unified name of appName when identifier is empty.
 */
val AccountItem.unifiedName: String get() = identifier.ifEmpty { KnownApps.getUnifiedName(appName) }

val String.unifiedName: String get() = KnownApps.getUnifiedName(this)

val AccountItem.identifierOrName: String get() = identifier.ifEmpty { appName }

/**
 * Decrypted, non-empty password entries from basic, custom and advanced.
 */
val AccountItem.passwordEntries: List<SecretFieldEntry>
    get() {
        return getEntries(FieldKey.Password)
    }
