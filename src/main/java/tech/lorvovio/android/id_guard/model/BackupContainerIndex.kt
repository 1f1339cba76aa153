/*
 * Models the JSON index of a backup container, read with Gson and written again through make,
 * which stamps version V202104.
 */
package tech.lorvovio.android.id_guard.model

import com.google.gson.Gson
import tech.lorvovio.android.id_guard.utils.Jason
import tech.lorvovio.android.id_guard.utils._assert

data class BackupContainerIndex(
    val time: Int,
    val backupPasswords: List<BackupPasswordEntry>?,
    val version: Int?,
    val names: List<String>?,
    val key: String?,
    val cipher: String?
) {

    /**
     * The written copy keeps time, names and key, drops backupPasswords and cipher, and replaces
     * version with V202104.
     */
    fun getJson(): String {
        return Jason.toSafeJson(BackupContainerIndex.make(time, names, key, null))
    }

    companion object {
        const val V20200620 = 20200620
        const val V202104 = 202104

        /**
         * Returns null for input Gson cannot parse, and any Throwable raised by the cipher check
         * also becomes null.
         */
        fun parse(json: String): BackupContainerIndex? {
            return try {
                Gson().fromJson(json, BackupContainerIndex::class.java).also {
                    _assert(it.cipher == null)
                }
            } catch (_: Throwable) {
                null
            }
        }

        fun make(
            time: Int,
            names: List<String>?,
            key: String?,
            cipher: String?
        ): BackupContainerIndex {
            return BackupContainerIndex(
                time, null, V202104, names, key, cipher
            )
        }
    }
}
