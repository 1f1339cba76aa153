/*
 * Persists named settings as files under a "config" directory inside the app's data directory. The
 * path is resolved again on every access, so Config objects cache nothing and share state only
 * through the filesystem. A boolean is the presence of an entry at the path, while strings and
 * ints are the file's text. The companion maps each named setting onto such entries, with keys
 * built from package names or account ids for per-app, per-site and per-account values, and JSON
 * for password options.
 */
package tech.lorvovio.android.id_guard.model

import java.io.File
import java.net.URLEncoder

import tech.lorvovio.android.id_guard.utils.addingFile
import tech.lorvovio.android.id_guard.utils.makeSafeJson
import tech.lorvovio.android.id_guard.utils.prepareDirectory

// Each setting is stored as a file in the app's config directory.
open class Config(val name: String) {
    /**
     * Recomputed on each read from the companion's directory, so two Config objects with the same
     * name address the same entry.
     */
    val file: File
        get() = directory.addingFile(name)

    // A boolean setting is true when its file exists.
    var boolean: Boolean
        get() = file.exists()
        set(newValue) {
            if (newValue) {
                // True is marked by creating a directory at the path, not an empty file. False
                // removes the entry along with anything beneath it.
                file.mkdirs()
            } else {
                file.deleteRecursively()
            }
        }

    /**
     * For example, a stored "7" reads as 7 and a missing file reads as null. Non-numeric text
     * makes toInt throw NumberFormatException.
     */
    var int: Int?
        get() = string?.toInt()
        set(newValue) {
            string = newValue?.toString()
        }

    var string: String?
        get() = if (file.exists()) file.readText() else null
        set(newValue) {
            // Null clears the setting by deleting the file.
            if (newValue == null) {
                file.delete()
            } else {
                // Write failures are swallowed, so the caller gets no signal that the value was
                // not stored.
                try {
                    file.writeText(newValue)
                } catch (_: Throwable) {
                }
            }
        }

    fun set(newValue: String) {
        // Unlike the string setter, exceptions from writing reach the caller here.
        file.writeText(newValue)
    }

    companion object {
        /**
         * Uses IdGuardApplication.context on every access, so that context must be available
         * before any setting is read or written.
         */
        private val directory: File
            get() = IdGuardApplication.context.dataDir.prepareDirectory("config")

        private fun get(name: String): Config {
            return Config(name)
        }

        var isScanGuideDisplayed2: Boolean
            get() = get("isScanGuideDisplayed2").boolean
            set(newValue) {
                get("isScanGuideDisplayed2").boolean = newValue
            }

        private fun getTimestamp(name: String): TimestampConfig {
            return TimestampConfig(name)
        }

        val lastSaveTime: TimestampConfig
            get() = getTimestamp("lastSaveTime")

        /**
         * Unlike lastSaveTime, this is created once when the companion initializes and then
         * reused.
         */
        val closePasswordChangeReminderTime: TimestampConfig =
            getTimestamp("closePasswordChangeReminderTime")

        val closeAutofillBarTime: TimestampConfig = getTimestamp("closeAutofillBarTime")

        val lastReview: TimestampConfig
            get() = getTimestamp("lastReview")

        val lastVerifyTime: TimestampConfig
            get() = getTimestamp("lastVerifyTime")

        var extensionCloudServiceLocation: String?
            get() = get("extensionCloudServiceLocation").string
            set(newValue) {
                get("extensionCloudServiceLocation").string = newValue
            }

        private val accountCollectionViewMode: Config
            get() = get("accountCollectionViewMode")

        var isAccountListView: Boolean
            get() = accountCollectionViewMode.string == "list"
            set(newValue) {
                accountCollectionViewMode.string = if (newValue) "list" else "grid"
            }

        val passwordWithBiometricsInfo: Config
            get() = get("PasswordWithBiometricsInfo")

        private fun getTrustedNativeApp(packageName: String): Config {
            return get("trusted-native-apps $packageName")
        }

        fun isTrustedNativeApp(packageName: String, hash: String): Boolean {
            // Trust holds only when the stored text equals the hash exactly. A missing entry reads
            // as null and never matches.
            return getTrustedNativeApp(packageName).string == hash
        }

        fun setTrustedNativeApp(packageName: String, hash: String?) {
            getTrustedNativeApp(packageName).string = hash
        }

        private fun getTrustedBrowser(packageName: String): Config {
            return get("trusted-browser $packageName")
        }

        fun isTrustedBrowser(packageName: String): Boolean {
            return getTrustedBrowser(packageName).boolean
        }

        fun setTrustedBrowser(packageName: String) {
            getTrustedBrowser(packageName).boolean = true
        }

        private fun getTrustedHttpWebsite(account: String, identifier: String): TimestampConfig {
            val safeURL = URLEncoder.encode(identifier, "utf-8")
            return getTimestamp("trusted-http-website $account $safeURL")
        }

        fun isTrustedHttpWebsite(account: AccountItem, identifier: String): Boolean {
            // 60 * 60 * 24 * 30 = 2,592,000, the number of seconds in 30 days. The site counts as
            // trusted while isExpired reports false for that span.
            val thirtyDays = 60 * 60 * 24 * 30
            return !getTrustedHttpWebsite(account.id, identifier).isExpired(thirtyDays.toLong())
        }

        fun setTrustedHttpWebsite(account: AccountItem, identifier: String) {
            getTrustedHttpWebsite(account.id, identifier).update()
        }

        private fun getPasswordChangeRepeat(account: String): Config {
            return get("PasswordChangeRepeat $account")
        }

        fun getPasswordChangeRepeatDays(account: String): Int? {
            return getPasswordChangeRepeat(account).int
        }

        fun setPasswordChangeRepeatDays(account: String, days: Int?) {
            // Passing null deletes the entry, so the getter then returns null.
            getPasswordChangeRepeat(account).int = days
        }

        var allPasswordsOptions: PasswordOptions?
            get() = get("allAccountsPasswordOptions").string?.let { PasswordOptions.make(it) }
            set(value) {
                get("allAccountsPasswordOptions").string =
                    if (value == null) null else makeSafeJson(value)
            }

        var isRebrandingDisplayed: Boolean
            get() = get("isRebrandingDisplayed").boolean
            set(newValue) {
                get("isRebrandingDisplayed").boolean = newValue
            }

        var isNotSavingBackupPassword: Boolean
            get() = get("isNotSavingBackupPassword").boolean
            set(newValue) {
                get("isNotSavingBackupPassword").boolean = newValue
            }
    }
}
