/*
 * Keeps two in-memory indexes between tags and account ids, tag to accounts and account to tags,
 * and updates them together so that each stays the inverse of the other. Tag names read from
 * storage are normalized against the built-in localized tag names, so different letter cases of
 * one name land on the same key. A snapshot of the stored tags is read once, when the object is
 * first initialized: the encrypted new-format file is tried first, then the plain old-format file.
 * Built-in tags in defaultTags are kept as keys even after their last account is removed.
 */
package tech.lorvovio.android.id_guard.model

import tech.lorvovio.android.id_guard.utils.AesEncryptedData
import java.io.File
import java.io.FileInputStream

object AccountTag {
    val adults = LocalizedString("Adults","成人")
    val artDesign = LocalizedString("Art & Design","艺术和设计")
    val autoVehicles = LocalizedString("Auto & Vehicles", "车辆和交通")
    val backup = LocalizedString("Backup", "备份")
    val beauty = LocalizedString("Beauty","美容时尚")
    val booksReference = LocalizedString("Books & Reference", "图书与工具书")
    val business = LocalizedString("Business", "商务")
    val comics = LocalizedString("Comics", "漫画")
    val communication = LocalizedString("Communication", "通讯")
    val dating = LocalizedString("Dating", "约会")
    val development = LocalizedString("Development", "开发")
    val education = LocalizedString("Education", "教育")
    val electronics = LocalizedString("Electronics", "电子")
    val entertainment = LocalizedString("Entertainment", "娱乐")
    val events = LocalizedString("Events", "活动")
    val finance = LocalizedString("Finance", "财务")
    val foodDrink = LocalizedString("Food & Drink", "餐饮美食")
    val games = LocalizedString("Games", "游戏")
    val healthFitness = LocalizedString("Health & Fitness", "健康与健身")
    val houseHome = LocalizedString("House & Home", "家具装修")
    val lifestyle = LocalizedString("Lifestyle", "生活时尚")
    val mapNavigation = LocalizedString("Map & Navigation", "地图和导航")
    val medical = LocalizedString("Medical", "医疗")
    val musicAudio = LocalizedString("Music & Audio", "音乐与音频")
    val newsMagazines = LocalizedString("News & Magazine", "新闻杂志")
    val kidsFamily = LocalizedString("Kids & Family", "育儿和家庭")
    val paymentCard = LocalizedString("Payment Card", "银行卡")
    val personalization = LocalizedString("Personalization", "个性化")
    val photography = LocalizedString("Photography", "摄影")
    val productivity = LocalizedString("Productivity", "效率")
    val shopping = LocalizedString("Shopping", "购物")
    val social = LocalizedString("Social", "社交")
    val sports = LocalizedString("Sports", "体育")
    val tools = LocalizedString("Tools", "工具")
    val travelLocal = LocalizedString("Travel & Local", "旅游和本地出行")
    val videoPlayersEditors = LocalizedString("Video Players & Editors", "视频播放和编辑")
    val wifi = LocalizedString("Wi-Fi")
    val secureNote = LocalizedString("Secure Note", "安全备忘")
    val idCard = LocalizedString("ID Card", "身份证件")
    val contact = LocalizedString("Contact", "联系人")
    val favorite = LocalizedString("⭐")
    val important = LocalizedString("❗")
    val untagged = LocalizedString("[  ]")
    /**
     * Holds only the localized text, so it can be compared directly with tag keys.
     */
    val favoriteAndImportant = listOf<LocalizedString>(favorite, important).map { it.localized }
    val favorite3Tags = listOf<LocalizedString>(favorite, important, untagged).map { it.localized }

    // 不能删除的Tag
    private val defaultTags = listOf(
        favorite,
        important,
        booksReference,
        business,
        communication,
        electronics,
        entertainment,
        finance,
        games,
        lifestyle,
        musicAudio,
        newsMagazines,
        paymentCard,
        productivity,
        shopping,
        social,
        sports,
        tools,
        travelLocal,
        videoPlayersEditors,
        development,
        wifi
    )

    /**
     * The full list of built-in tags whose localized names normalizeTagName matches against; it is
     * broader than defaultTags.
     */
    val allDefaultTags = listOf(
        favorite,
        important,

        artDesign,
        autoVehicles,
        beauty,
        booksReference,
        business,
        comics,
        communication,
        dating,
        education,
        electronics,
        entertainment,
        events,
        finance,
        foodDrink,
        healthFitness,
        houseHome,
        lifestyle,
        mapNavigation,
        medical,
        musicAudio,
        newsMagazines,
        kidsFamily,
        paymentCard,
        personalization,
        photography,
        productivity,
        shopping,
        social,
        sports,
        tools,
        travelLocal,
        videoPlayersEditors,

        games,
        adults,
        development,
        wifi,
        backup
    )

    /**
     * tag to account id list
     */
    var tagToIdMap: Map<String, Set<String>> = mapOf()

    /**
     * account id to tag list
     */
    var idToTagMap: Map<String, Set<String>> = mapOf()


    /**
     * The new-format tag file, stored encrypted and decrypted by readNewTagFile.
     */
    private val newTagFilePath = IdGuardApplication.context.applicationInfo.dataDir + "/tag.data"

    /**
     * The old-format tag file, read as raw bytes with no decryption.
     */
    @Suppress("DEPRECATION")
    private val oldTagFilePath = IdGuardApplication.context.applicationInfo.dataDir + "/tag.index"


    // 从文件中读取的标签
    val tagToIdMapInFile = loadAccountTagsFromFile()

    // 从文件中读取的idToTagMap
    val idToTagMapInFile = buildAccountToTagIndex(tagToIdMapInFile)

    /**
     * Merges stored tags whose names normalize to the same key, then returns the account-to-tag
     * index, not the tag-to-account map.
     */
    fun loadAllTagsFromFile(tagFile: File): Map<String, Set<String>> {
        val tagToIdMap = mutableMapOf<String, Set<String>>()

        val tagData = FileInputStream(tagFile).use {
            tech.lorvovio.id_guard.AccountTag.AccountTagCollection.parseFrom(it)
        }

        tagData.tagsMap.forEach { (currentTag, accountTag) ->
            val currentAccountSet = accountTag.accountListList.toHashSet()
            normalizeTagName(currentTag).let { normalizedTag ->
                tagToIdMap.getOrElse(normalizedTag) {
                    tagToIdMap[normalizedTag] = currentAccountSet
                    return@forEach
                }.let { accountSet ->
                    currentAccountSet.addAll(accountSet)
                    tagToIdMap[normalizedTag] = currentAccountSet
                }
            }
        }

        return buildAccountToTagIndex(tagToIdMap)
    }

    /**
     * 根据tag的名称返回相应的本地化字符串
     */
    fun normalizeTagName(tagName: String): String {
        // The match ignores case and returns the canonical localized spelling; unknown names come
        // back unchanged.
        return allDefaultTags.firstOrNull { it.localized.equals(tagName, true) }?.localized ?: tagName
    }


    /**
     * Inverts tag to accounts. Example: {A: {1, 2}, B: {2}} becomes {1: {A}, 2: {A, B}}. Accounts
     * that appear in no set are absent from the result.
     */
    fun buildAccountToTagIndex(tags: Map<String, Set<String>>): Map<String, Set<String>> {
        val accountToTagMap = HashMap<String, Set<String>>()

        tags.forEach { (tag, accounts) ->
            accounts.forEach { account ->
                accountToTagMap[account] = accountToTagMap.getOrElse(account) {
                    setOf()
                } + tag
            }
        }

        return accountToTagMap
    }

    fun updateTags(account: String, tags: List<String>) {
        // Compared as sets, so a different order or repeated names count as no change and leave
        // both maps untouched.
        if (tags.toSet() == idToTagMap.getOrElse(account) { setOf() }) {
            return
        }
        // Removes the account from all of its old tags first, so updating with an empty list
        // simply untags it.
        deleteAccountFromTagList(account)
        if (tags.isNotEmpty()) {
            addAccountTags(account, tags)
        }
    }

    fun getAccountsByTag(tag: String): Set<String> {
        return tagToIdMap.getOrElse(tag) { setOf() }
    }

    fun getTagList(): Set<String> {
        // Default tags are listed even if no account uses them; toSet drops names that appear in
        // both parts.
        return (defaultTags.map { it.localized } + tagToIdMap.keys).toSet()
    }

    fun getNonEmptyTagList(): List<String> {
        // Default tags that still exist only as empty entries are left out here.
        return tagToIdMap.filterValues { it.isNotEmpty() }.keys.toList()
    }

    /**
     * 从标签列表中删除某个账户
     */
    fun deleteAccountFromTagList(account: String) {
        // An account that has no tags returns at once without changing anything.
        val currentTags = idToTagMap.getOrElse(account) { return }
        currentTags.forEach { tag ->
            tagToIdMap = tagToIdMap + (tag to (tagToIdMap.getValue(tag) - account))
            // Only non-default tags are dropped once empty; default tags remain as keys with empty
            // sets.
            if (tagToIdMap.getValue(tag).isEmpty() && isNotDefaultTag(tag)) {
                tagToIdMap = tagToIdMap - tag
            }
        }

        idToTagMap = idToTagMap - account
    }

    /**
     * 为某个账号添加新的标签
     */
    fun addAccountTags(account: String, tags: List<String>) {
        tags.forEach { tag ->
            val existingAccounts = tagToIdMap.getOrElse(tag) { setOf() }
            // Adding to sets makes repeated tag names and repeated calls harmless.
            tagToIdMap = tagToIdMap + (tag to (existingAccounts + account))
        }
        // Rebuilds the whole reverse index from tagToIdMap rather than patching in this one
        // account.
        idToTagMap = buildAccountToTagIndex(tagToIdMap).toMutableMap()
    }

    /**
     * 判断是否是系统默认的tag
     */
    private fun isNotDefaultTag(tag: String): Boolean {
        return defaultTags.none { it.contains(tag, true) }
    }

    /**
     * 获得文件里某个账号的标签
     */
    fun getAccountTagsInFile(account: String): List<String> {
        // Reads the snapshot taken at initialization, not the live maps, so later updates are not
        // seen here.
        return idToTagMapInFile.getOrElse(account) {
            return listOf()
        }.toList()
    }

    private fun loadAccountTagsFromFile(): Map<String, Set<String>> {
        return try {
            readPlainTagFile()?.let {
                // Unlike loadAllTagsFromFile, when two stored names normalize to the same key,
                // mapKeys keeps only the later entry and does not merge the sets.
                tech.lorvovio.id_guard.AccountTag.AccountTagCollection.parseFrom(it).tagsMap.mapKeys { entry -> normalizeTagName(entry.key) }.mapValues { entry ->
                    entry.value.accountListList.toSet()
                }
            } ?: mapOf()
        } catch (e: Throwable) {
            // Any read, decrypt or parse failure gives an empty tag map instead of an error.
            mapOf()
        }
    }

    /**
     * 将存储的文件读取为明文的标签列表
     */
    private fun readPlainTagFile(): ByteArray? {
        return try {
            // The old file is tried only when the new one is missing; if the new file exists but
            // fails to decrypt, the exception makes this return null and the old file is not read.
            readNewTagFile() ?: readOldTagFile()
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * 读取新格式的标签文件
     */
    private fun readNewTagFile(): ByteArray?{
        val tagFile = File(newTagFilePath)

        if (!tagFile.exists()) {
            return null
        }

        val tagData = tagFile.readBytes().let {
            // The raw file bytes are wrapped as AesEncryptedData so that its data and iv can be
            // passed to decryption.
            AesEncryptedData.make(it)
        }

        return HardwareCrypto.decrypt(tagData.data, tagData.iv)
    }


    /**
     * 读取旧格式的标签文件
     */
    @Suppress("DEPRECATION")
    private fun readOldTagFile(): ByteArray? {
        val tagFile = File(oldTagFilePath)

        if (!tagFile.exists()) {
            return null
        }

        return tagFile.readBytes()
    }
}
