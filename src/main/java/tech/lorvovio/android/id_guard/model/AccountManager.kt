/*
 * Keeps an in-memory cache of vault accounts ordered by sort key and handles create, update,
 * delete, restore and trash operations against the vault directories. loadAccountItems first
 * upgrades legacy files, then reads each vault subdirectory, refreshes the tag index and sorts.
 * Most readers go through ensureAccountsLoaded, which loads only when the cache is empty. New and
 * shared saves append to the cache, update the last-save time and broadcast updatedBroadcastName.
 * Extension properties at the end derive password-change timing from an account's revision
 * history.
 */
package tech.lorvovio.android.id_guard.model

import android.content.Intent
import java.io.File
import tech.lorvovio.android.id_guard.autofill.matchQuery
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.PerformanceCounter
import tech.lorvovio.android.id_guard.utils._assert
import tech.lorvovio.id_guard.AccountItemOuterClass
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import tech.lorvovio.id_guard.AccountItemOuterClass.ChangeAction
import tech.lorvovio.id_guard.AccountItemOuterClass.FieldChanges
import tech.lorvovio.id_guard.AccountItemOuterClass.RevisionChange

class AccountManager private constructor() {
    /**
     * Sorted only right after loadAccountItems, so accounts added later sit at the end until the
     * next reload.
     */
    private var sortedAccounts: MutableList<AccountItem> = mutableListOf()

    /**
     * Reads a fixed id straight from disk rather than from the cache.
     */
    val backupAccount: AccountItem?
        get() = getAccountItemById("00000000000000000000000000000001")

    /**
     * Accounts whose id has no entry in AccountTag.idToTagMap.
     */
    private val untaggedAccounts: List<AccountItem>
        get() = sortedAccounts.filter { !AccountTag.idToTagMap.containsKey(it.id) }

    val hasUserAccounts: Boolean
        get() = sortedAccounts.isNotEmpty() && sortedAccounts.any { !it.isBackupAccount }

    val hasChangingPasswordAccounts: Boolean
        get() = ensureAccountsLoaded().any { it.shouldChangePasswordSoon }

    val changingPasswordAccounts: List<AccountItem>
        get() = ensureAccountsLoaded().filter { it.shouldChangePasswordSoon }

    /**
     * Always reloads from disk first. With no tags it returns the whole cache. The untagged tag
     * yields untagged accounts only when it is selected alone, otherwise an empty list. In every
     * other case the result is the ids present under all selected tags, kept in cache order: work
     * {a,b} and bank {b,c} give {b}.
     */
    fun getAccounts(selectedTags: List<String>): List<AccountItem> {
        PerformanceCounter.start(AccountManager::class)

        loadAccountItems()
        PerformanceCounter.count(AccountManager::class, "load all")
        if (selectedTags.isEmpty()) {
            PerformanceCounter.logReport(AccountManager::class)
            return sortedAccounts
        } else if (selectedTags.contains(AccountTag.untagged.localized)) {
            // Untagged can only be selected on its own.
            return if (selectedTags.size == 1) {
                untaggedAccounts
            } else {
                listOf()
            }
        } else {
            PerformanceCounter.count(AccountManager::class, "will filter")
            // reduce cannot fail here, because this branch runs only with a non-empty tag list.
            val allPossibleAccountSet = selectedTags
                .map { tag -> AccountTag.getAccountsByTag(tag) }
                .reduce { acc, list -> acc.intersect(list) }
            val visibleAccounts = sortedAccounts
                .filter { allPossibleAccountSet.contains(it.id) }
            PerformanceCounter.count(AccountManager::class, "filter")
            // Ids that carry the selected tags but have no loaded account are only logged.
            val wrongAccountSet = allPossibleAccountSet - visibleAccounts.map { it.id }
            Log.w(tag, wrongAccountSet.toString())
            PerformanceCounter.count(AccountManager::class, "repair tags")
            PerformanceCounter.logReport(AccountManager::class)
            return visibleAccounts
        }
    }

    /**
     * Replaces the cache entirely. The tag index is refreshed for each loaded account before the
     * accounts are sorted case-insensitively by sortKey.
     */
    fun loadAccountItems(): List<AccountItem> {
        PerformanceCounter.count(AccountManager::class, "loadAccountItems")
        tryUpgradeAccounts()
        PerformanceCounter.count(AccountManager::class, "tryUpgradeAccounts")
        val allAccounts = loadAccountsFromVault(vaultDirectory).toTypedArray()
        allAccounts.forEach { account ->
            AccountTag.updateTags(account.id, account.tags)
        }
        PerformanceCounter.count(AccountManager::class, "loadAccountsFromVault")
        allAccounts.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.sortKey })
        sortedAccounts = allAccounts.toMutableList()
        PerformanceCounter.count(AccountManager::class, "sort")
        return sortedAccounts
    }

    /**
     * Each plain file in the legacy account directory is parsed and upgraded into the vault. Files
     * that fail to parse are skipped.
     */
    private fun tryUpgradeAccounts() {
        val accounts = File(Passport.main.accountDirectory).listFiles() ?: return
        PerformanceCounter.count(AccountManager::class, "before upgradeToV202104")
        accounts.filter { !it.isDirectory }.forEach {
            val account = runCatching { AccountItem(it) }.getOrNull()
            account?.upgradeToV202204(it, vaultDirectory)
        }
        PerformanceCounter.count(AccountManager::class, "upgradeToV202104")
    }

    fun unloadAccounts() {
        sortedAccounts = mutableListOf()
    }

    /**
     * Only subdirectories count as accounts. Any that fail to load are skipped, and a missing
     * vault gives an empty list.
     */
    private fun loadAccountsFromVault(vault: File): List<AccountItem> {
        return vault.listFiles()?.filter { it.isDirectory }?.mapNotNull { file ->
            runCatching { AccountItem.loadFromVault(vault, file) }.getOrNull()
        } ?: listOf()
    }

    /**
     * Reads from disk on every call. Returns null when loading throws.
     */
    fun getAccountItemById(id: String): AccountItem? {
        return runCatching {
            AccountItem.loadFromVault(vaultDirectory, File(vaultDirectory, id))
        }.getOrNull()
    }

    fun saveBackupAccount(plain: PlainAccount): AccountItem {
        return AccountItem.makeBackupAccount(vaultDirectory, plain)
    }

    /**
     * The caller receives the same instance that is appended to the cache.
     */
    fun saveNewAccount(source: String, plainAccount: PlainAccount): AccountItem {
        val account = AccountItem.makeNewAccount(vaultDirectory, source, plainAccount)
        updateSaveTime()
        sortedAccounts.add(account)
        return account
    }

    fun saveSharedAccount(shared: AccountItemOuterClass.AccountV202204): AccountItem {
        val account = AccountItem.makeSharedAccount(vaultDirectory, shared)
        updateSaveTime()
        sortedAccounts.add(account)
        return account
    }

    /**
     * Tags are re-indexed because the update may change them. The cache keeps the same instance.
     */
    fun updateAccount(account: AccountItem, plain: PlainAccount) {
        account.update(plain)
        AccountTag.updateTags(account.id, account.tags)
        updateSaveTime()
    }

    fun restoreAccount(plainAccount: PlainAccount) {
        val account = AccountItem.makeRestoredAccount(vaultDirectory, plainAccount)
        // The restored account is added after a full reload, unless the reload already found it.
        loadAccountItems()
        if (sortedAccounts.none { it.id == account.id }) sortedAccounts.add(account)
        // Unlike the other saves, this updates the save time without broadcasting.
        Config.lastSaveTime.update()
    }

    /**
     * Returns restoreError when the main version's chain cannot be traced back to initial, or when
     * the initial revision is missing. Returns restoreIgnore when an existing account's
     * restoreRevisions reports nothing restored, and restoreSuccess otherwise. A newly created
     * account always counts as success.
     */
    fun restoreAccountRepository(
        repository: AccountItemOuterClass.RepositoryBackupV202204,
        logoDirectory: File,
        attachmentDirectory: File
    ): Int {
        val head = repository.main
        val initial = repository.initial
        val accounts = repository.revisionsList.associateBy { it.revision.version }
        if (!isBranchGood(head, initial, accounts)) {
            Log.e(tag, "repository error")
            return restoreError
        }
        val firstAccount = repository.initialRevision ?: return restoreError
        var account =
            getAccountItemById(firstAccount.meta.id)
        // An existing account merges the revisions. Otherwise the initial revision creates the
        // account first, and the rest are then replayed onto it.
        val successfullyRestored = if (account != null) {
            account.restoreRevisions(repository, logoDirectory, attachmentDirectory)
        } else {
            Log.d(tag, "account repository ${firstAccount.meta.id} does not exist. restoring ${repository.initial}")
            account = AccountItem.makeRestoredAccount(
                vaultDirectory, firstAccount, logoDirectory, attachmentDirectory
            )
            _assert(getAccountItemById(firstAccount.meta.id) != null)
            account.restoreRevisions(repository, logoDirectory, attachmentDirectory)
            true
        }
        _assert(
            account.index.initial == repository.initial
        )

        Config.lastSaveTime.update()
        // The freshly read account replaces any cached copy with the same id.
        getAccountItemById(account.id)?.let { restored ->
            sortedAccounts.removeAll { it.id == restored.id }
            sortedAccounts.add(restored)
        }
        return if (successfullyRestored) restoreSuccess else restoreIgnore
    }

    /**
     * Walks from version back through each listed revision. A version is good when it exists in
     * accounts and either has no revisions and equals initial, or all its revisions are good. For
     * example, c -> b -> a passes when a equals initial and has no revisions, while a chain whose
     * b is absent from the map fails.
     */
    private fun isBranchGood(
        version: String,
        initial: String,
        accounts: Map<String, AccountItemOuterClass.AccountV202204>
    ): Boolean {
        val account = accounts[version] ?: return false
        if (account.revision.revisionsCount == 0) return account.revision.version == initial
        return account.revision.revisionsList.all { isBranchGood(it, initial, accounts) }
    }

    operator fun contains(account: PlainAccount): Boolean {
        return sortedAccounts.any { it.contains(account) }
    }

    operator fun contains(uuid: ByteArray): Boolean {
        return sortedAccounts.any { it.isSameUuid(uuid) }
    }

    /**
     * Tags are removed and the save time is updated even when moving the account into the trash
     * fails.
     */
    fun deleteAccount(account: AccountItem) {
        if (!account.delete(deletedVaultDirectory)) {
            Log.e(tag, "Failed to delete account ${account.id}")
        }
        AccountTag.deleteAccountFromTagList(account.id)
        updateSaveTime()
    }

    private fun updateSaveTime() {
        Config.lastSaveTime.update()
        IdGuardApplication.localBroadcastManager.sendBroadcast(Intent(updatedBroadcastName))
    }

    /**
     * Each child of the trash directory is treated as a vault of deleted items. Unreadable entries
     * are skipped, and the result is ordered newest deletion first.
     */
    fun loadDeletedAccounts(): List<AccountItem> {
        val accounts = deletedVaultDirectory.listFiles()?.mapNotNull { file ->
            file.listFiles()?.mapNotNull { item ->
                runCatching { AccountItem.loadFromVault(file, item) }.getOrNull()
            }
        }
        return accounts?.flatten()?.sortedByDescending { it.deletionTime } ?: listOf()
    }

    /**
     * Loads from the given trash vault path instead of the live vault.
     */
    fun getDeletedAccountItemById(vault: String, id: String): AccountItem? {
        return runCatching {
            AccountItem.loadFromVault(File(vault), File(vault, id))
        }.getOrNull()
    }

    /**
     * The deleted account is moved back when no live account has its id, otherwise it is merged
     * into the existing one. The trash directory that held it is removed once empty. Returning
     * from finally discards any exception, so a failure yields false instead of throwing.
     */
    fun restoreDeletedAccount(account: AccountItem): Boolean {
        var success = false
        try {
            val userDirectory = account.accountDirectory.parentFile
            val existingAccount = getAccountItemById(account.id)
            if (existingAccount == null) {
                account.restoreFromDeleted(vaultDirectory)
            } else {
                existingAccount.restoreDeletedAccount(account)
            }
            if (userDirectory?.listFiles()?.isEmpty() == true) userDirectory.deleteRecursively()
            success = true
        } finally {
            return success
        }
    }

    fun eraseDeletedAccount(account: AccountItem) {
        account.erase()
    }

    /**
     * A blank query returns every loaded account unfiltered.
     */
    fun search(query: String): List<AccountItem> {
        val accounts = ensureAccountsLoaded()
        return if (query.isNotBlank()) {
            accounts.filter { it.matchQuery(query) }
        } else {
            accounts
        }
    }

    /**
     * An empty cache is reloaded on every call, including when the vault really holds no accounts.
     */
    fun ensureAccountsLoaded(): List<AccountItem> {
        if (sortedAccounts.isEmpty()) {
            loadAccountItems()
        }
        return sortedAccounts
    }

    companion object {
        private val tag = AccountManager::class.java.simpleName
        val vaultDirectory = File(IdGuardApplication.context.dataDir, "vault")
        /**
         * Created on first access to the companion if it does not exist yet.
         */
        val deletedVaultDirectory =
            File(IdGuardApplication.context.dataDir, "vault.trash").apply { if (!exists()) mkdirs() }
        var main = AccountManager()
        const val updatedBroadcastName = "update"
        const val restoreSuccess: Int = 0
        const val restoreError: Int = -1
        const val restoreIgnore: Int = 1
        /**
         * Falls back to the integer preference, or 0 when that is unset, if Config holds no
         * timestamp.
         */
        val lastSaveTime: Long
            get() = Config.lastSaveTime.timestamp ?: run {
                IdGuardApplication.updateBackupPreferences.getInt("lastSaveTime", 0)
                    .toLong()
            }
    }
}

// True when the configured change period runs out within the next 7 days
val AccountItem.shouldChangePasswordSoon: Boolean
    get() = Config.getPasswordChangeRepeatDays(id)?.let { days ->
        LocalDate.now().plusDays(7).isAfter(
            Instant.ofEpochMilli(lastChangePasswordTime).atZone(ZoneId.systemDefault())
                .toLocalDate().plusDays(days.toLong())
        )
    } ?: false

/**
 * Takes the first revision, in allRevisions order, whose changes touch the password, or else the
 * last one. last() throws if allRevisions is empty.
 */
val AccountItem.lastChangePasswordTime: Long
    get() = allRevisions.let { revisions ->
        (revisions.firstOrNull { it.isPasswordChanged } ?: revisions.last()).revision.time
    }

private val AccountItem.isPasswordChanged: Boolean
    get() = revision.changesList.any { revisionChange -> revisionChange.isPasswordChanged }

/**
 * Only updateFields actions count, and only when a Password field is added or updated in the
 * basic, custom or advanced group. Removals are ignored.
 */
private val RevisionChange.isPasswordChanged: Boolean
    get() {
        var isChanged = false
        if (action == ChangeAction.updateFields) {
            isChanged = isChanged or updateFields.basic.isPasswordChanged
            isChanged = isChanged or updateFields.custom.isPasswordChanged
            isChanged = isChanged or updateFields.advanced.isPasswordChanged
        }

        return isChanged
    }

private val FieldChanges.isPasswordChanged: Boolean
    get() = (addsList + updatesList).any {
        it.key == FieldKey.Password.name
    }
