/*
 * Rebuilds an AccountItem from a stored AccountItemOuterClass.AccountItem, with one extension
 * function for each stored format. The newer formats decrypt the whole payload with Passport.main
 * and parse a single account message. The older formats decrypt only the meta with Passport.main,
 * then use the accountKey inside that meta to decrypt each section with CipherUtil.aes256Decrypt.
 * The two oldest formats turn key/value maps into entries through an account profile and a
 * template. Every loader calls makeAccount and sets revision; where revision comes from this.meta,
 * it is set after makeAccount.
 */
package tech.lorvovio.android.id_guard.model

import tech.lorvovio.android.id_guard.model.profiles.AccountProfileManager
import tech.lorvovio.android.id_guard.utils.AesEncryptedData
import tech.lorvovio.android.id_guard.utils.CipherUtil
import tech.lorvovio.id_guard.AccountItemOuterClass

/**
 * AesEncryptedData.make splits the stored bytes into IV and ciphertext. Revision is copied
 * straight from the decrypted message, not derived from meta.
 */
fun AccountItem.loadFromFileV202204(item: AccountItemOuterClass.AccountItem) {
    val encrypted = AesEncryptedData.make(item.data.toByteArray())
    val accountV202204 = AccountItemOuterClass.AccountV202204.parseFrom(Passport.main.decryptData(encrypted.data, encrypted.iv))

    revision = accountV202204.revision
    makeAccount(
        accountV202204.identifier,
        accountV202204.title,
        accountV202204.appName,
        accountV202204.fillAppList.toSet(),
        accountV202204.fillWebsiteList.toSet(),
        accountV202204.fillAndroidList.toSet(),
        accountV202204.fillIosList.toSet(),
        accountV202204.meta,
        accountV202204.basicList.map { field -> SecretFieldEntry(field) },
        accountV202204.advancedList.map { field -> SecretFieldEntry(field) },
        accountV202204.customList.map { field -> SecretFieldEntry(field) },
        accountV202204.tagsList,
        AttachmentInfo.make(accountV202204.logo)
    )
}

/**
 * The stored message layout matches V202204, so this reuses that parser unchanged.
 */
fun AccountItem.loadFromFileV202104(item: AccountItemOuterClass.AccountItem) {
    // No logic and model changes
    loadFromFileV202204(item)
}

/**
 * Returns the attachment info of the first custom field whose value parses as a logo attachment,
 * or null if there is none. Callers filter those same fields out of custom, so the logo moves from
 * the custom list into logoInfo.
 */
private fun getOldLogoInfo(customList: List<SecretFieldEntry>): AttachmentInfo? {
    val logoField = customList.firstOrNull { field -> field.isLogoAttachment() }
    return if (logoField != null) AttachmentInfo.make(logoField.value) else null
}

/**
 * False both when AttachmentInfo.make yields null and when the flag is not set; the == true
 * comparison absorbs the nullable result.
 */
private fun SecretFieldEntry.isLogoAttachment(): Boolean {
    val attachmentInfo = AttachmentInfo.make(value)
    return attachmentInfo?.isLogoAttachment == true
}

/**
 * This format stores no revision, tags or logo, so revision is derived from meta, tags are looked
 * up by meta id, and the logo is recovered from the custom fields.
 */
fun AccountItem.loadFromFileV20210113(item: AccountItemOuterClass.AccountItem) {
    val encrypted = AesEncryptedData.make(item.data.toByteArray())
    val accountItemV20210113 = AccountItemOuterClass.AccountV20210113.parseFrom(Passport.main.decryptData(encrypted.data, encrypted.iv))

    revision = RevisionHelper.makeRevision(accountItemV20210113.meta)
    // Kept unfiltered so getOldLogoInfo can still find the logo field that the custom argument
    // drops.
    val customList = accountItemV20210113.customList.map { field -> SecretFieldEntry(field) }
    makeAccount(
        accountItemV20210113.identifier,
        accountItemV20210113.title,
        accountItemV20210113.appName,
        accountItemV20210113.fillAppList.toSet(),
        meta = accountItemV20210113.meta,
        basic = accountItemV20210113.basicList.map { field -> SecretFieldEntry(field) },
        advanced = accountItemV20210113.advancedList.map { field -> SecretFieldEntry(field) },
        custom = customList.filter { field -> !field.isLogoAttachment() },
        tags = AccountTag.getAccountTagsInFile(accountItemV20210113.meta.id),
        logoInfo = getOldLogoInfo(customList)
    )
}

/**
 * The single appIdentifier becomes a one-element fill set, and an empty string gives an empty set.
 */
fun AccountItem.loadFromFileV20191025(item: AccountItemOuterClass.AccountItem) {
    val meta = decryptMeta(item.meta)
    val customList = decryptSecretFieldEntries(meta.accountKey.toByteArray(), item.custom)
    makeAccount(
        item.identifier,
        item.title,
        item.appName,
        if (item.appIdentifier.length > 0) setOf(item.appIdentifier) else emptySet(),
        meta = meta,
        basic = decryptSecretFieldEntries(meta.accountKey.toByteArray(), item.basic),
        advanced = decryptSecretFieldEntries(meta.accountKey.toByteArray(), item.advanced),
        custom = customList.filter { field -> !field.isLogoAttachment() },
        tags = AccountTag.getAccountTagsInFile(meta.id),
        logoInfo = getOldLogoInfo(customList)
    )

    // Reads this.meta as set by makeAccount, so it must run after that call; !! throws if
    // makeAccount left meta null.
    revision = RevisionHelper.makeRevision(this.meta!!)
}

/**
 * An empty ciphertext marks an absent section and yields an empty list without calling the cipher.
 */
private fun decryptSecretFieldEntries(key: ByteArray, encryptedData: AccountItemOuterClass.AesEncryptedData): List<SecretFieldEntry> {
    if (encryptedData.data.isEmpty()) return emptyList()

    val plainText = CipherUtil.aes256Decrypt(key, encryptedData.data.toByteArray(), encryptedData.iv.toByteArray())
    val accountEntryData = AccountItemOuterClass.AccountEntryData.parseFrom(plainText)
    return accountEntryData.entriesList.map { item -> SecretFieldEntry(item) }
}

/**
 * This format stores no profile data, so the profile is chosen from appName alone with an empty
 * identifier, and entries are upgraded as profile version v0.
 */
fun AccountItem.loadFromFileV20190220(item: AccountItemOuterClass.AccountItem) {
    val meta = decryptMeta(item.meta)
    val generalItemMap = decryptGeneralItems(meta.accountKey.toByteArray(), item.general)
    val secretItemMap = decryptSecretItems(meta.accountKey.toByteArray(), item.secret)

    // A missing appName becomes an empty string rather than null.
    val appName = generalItemMap["appName"] ?: ""
    val uncertainProfile = AccountProfileManager.getCompatibleAccountProfile("", appName)
    val itemEntries = uncertainProfile.upgradeToEntries(generalItemMap, secretItemMap, AccountProfileVersion.v0.value)
    val template = AccountProfileManager.getTemplateV20190220(uncertainProfile.identifier, appName)
    val plainAccount = PlainAccount(
        template.identifier,
        appName,
        itemEntries.basic,
        itemEntries.advanced,
        itemEntries.custom,
        tags = AccountTag.getAccountTagsInFile(meta.id)
    )
    plainAccount.meta = meta
    makeAccount(plainAccount)
    revision = RevisionHelper.makeRevision(this.meta!!)
}


/**
 * Unlike V20190220, the profile is looked up from the item itself, and item.profileVersion drives
 * the upgrade.
 */
fun AccountItem.loadFromFileV20190719(item: AccountItemOuterClass.AccountItem) {
    val meta = decryptMeta(item.meta)
    val generalItemMap = decryptGeneralItems(meta.accountKey.toByteArray(), item.general)
    val secretItemMap = decryptSecretItems(meta.accountKey.toByteArray(), item.secret)

    val appName = generalItemMap["appName"] ?: ""
    val profile = AccountProfileManager.getAccountProfile(item, appName)
    val itemEntries = profile.upgradeToEntries(generalItemMap, secretItemMap, item.profileVersion)
    val template = getTemplateV20190719(profile.identifier, appName)
    val plainAccount = PlainAccount(
        template.identifier,
        appName,
        itemEntries.basic,
        itemEntries.advanced,
        itemEntries.custom,
        tags = AccountTag.getAccountTagsInFile(meta.id)
    )
    plainAccount.meta = meta
    makeAccount(plainAccount)
    revision = RevisionHelper.makeRevision(this.meta!!)
}

/**
 * A non-empty identifier selects the template directly; otherwise one is chosen by app name.
 */
private fun getTemplateV20190719(identifier: String, appName: String): SecureTemplate {
    return if (identifier.isNotEmpty()) {
        KnownApps.getTemplate(identifier)
    } else {
        KnownApps.getAllowedTemplate(appName)
    }
}

/**
 * This meta holds the accountKey that the older loaders use for every other section.
 */
private fun decryptMeta(data: AccountItemOuterClass.AesEncryptedData): AccountItemOuterClass.AccountItemMeta {
    return AccountItemOuterClass.AccountItemMeta.parseFrom(
        Passport.main.decryptData(
            data.data.toByteArray(),
            data.iv.toByteArray(),
        )
    )
}

private fun decryptGeneralItems(key: ByteArray, data: AccountItemOuterClass.AesEncryptedData): Map<String, String> {
    if (data.data.isEmpty()) return emptyMap()

    val plainText = CipherUtil.aes256Decrypt(key, data.data.toByteArray(), data.iv.toByteArray())
    val generalData = AccountItemOuterClass.AccountGeneralData.parseFrom(plainText)

    val plainResult = generalData.itemsList.associate { item -> Pair(item.key, item.value.trim()) }

    return plainResult.filter { item -> item.value.isNotEmpty() }
}

private fun decryptSecretItems(key: ByteArray, data: AccountItemOuterClass.AesEncryptedData): Map<String, ByteArray> {
    if (data.data.isEmpty()) return emptyMap()

    val plainText = CipherUtil.aes256Decrypt(key, data.data.toByteArray(), data.iv.toByteArray())
    val secretData = AccountItemOuterClass.AccountSecretData.parseFrom(plainText)

    // Byte values are not trimmed; only empty arrays are dropped on the next line.
    val plainResult = secretData.itemsList.associate { item -> Pair(item.key, item.value.toByteArray()) }
    return plainResult.filter { item -> item.value.isNotEmpty() }
}
