package tech.lorvovio.android.id_guard.me

import tech.lorvovio.android.id_guard.model.AccountProfileVersion
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.android.id_guard.model.profiles.AccountProfileManager
import tech.lorvovio.android.id_guard.utils._assert
import tech.lorvovio.id_guard.AccountItemOuterClass

/**
 * Profile versions that AccountProfileVersion.make does not recognise map to unsupportedVersion
 * instead of null, so callers always get a value.
 */
val AccountItemOuterClass.OldAccountBackup.version: AccountProfileVersion
    get() = AccountProfileVersion.make(profileVersion) ?: AccountProfileVersion.unsupportedVersion

val AccountItemOuterClass.OldAccountBackup.identifier: String
    get() {
        // v0 backups carry no profile ID, so the identifier is looked up from the raw appName.
        if (version == AccountProfileVersion.v0) {
            val profile = AccountProfileManager.getAccountProfile(appName)
            return profile.identifier
        }

        // 其他版本直接使用 profileID
        if (version != AccountProfileVersion.v20190624) {
            return profileID
        }

        // v20190624 backups are expected to have an empty profileID; the identifier is derived
        // from appName below.
        _assert(profileID.isEmpty())
        val profile = AccountProfileManager.getAccountProfile(appName)

        // v201906 满足以下条件，才写入ID
        if (AccountProfileManager.isNonFreeV201906Profiles(profile.identifier)) {
            return profile.identifier
        }

        // A profile that is neither non-free v201906 nor allowed by the current plan yields an
        // empty identifier.
        if (UserPlan.current.isAllowApp(profile.identifier)) {
            return profile.identifier
        }

        return ""
    }

// 这里将总是返回 给出的 原始的 appName
val AccountItemOuterClass.OldAccountBackup.appName: String
    get() {
        return generalItems["appName"] ?: ""
    }

/**
 * Duplicate keys keep the last item's value, as associate overwrites earlier pairs.
 */
val AccountItemOuterClass.OldAccountBackup.generalItems: Map<String, String>
    get() {
        return (this.general.itemsList + emptyList<AccountItemOuterClass.GeneralItem>()).associate {
            Pair(
                it.key,
                it.value
            )
        }
    }


/**
 * Values are converted to ByteArray; duplicate keys keep the last item.
 */
val AccountItemOuterClass.OldAccountBackup.secretItems: Map<String, ByteArray>
    get() {
        return (this.secret.itemsList + emptyList<AccountItemOuterClass.SecretItem>()).associate {
            Pair(
                it.key,
                it.value.toByteArray()
            )
        }
    }
