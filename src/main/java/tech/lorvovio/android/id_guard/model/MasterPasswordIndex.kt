/*
 * Stores a version number and a map from integer ids to names as a file in the app's data
 * directory. Save overwrites the whole file. Load falls back to an empty version-0 index when the
 * file is missing or its content cannot be parsed.
 */
package tech.lorvovio.android.id_guard.model

import com.google.gson.Gson
import java.io.File
import tech.lorvovio.android.id_guard.utils.Jason

data class MasterPasswordIndex(
    val version: Int,
    var friends: Map<Int, String> = emptyMap()
) {
    fun getSortedFriends(): List<Pair<Int, String>> {
        // Entries with larger keys come first.
        return friends.map { Pair(it.key, it.value) }.sortedByDescending { it.first }
    }

    fun save() {
        file.writeText(Jason.toSafeJson(this))
    }

    companion object {
        const val fileName = "master-password.index"

        fun load(): MasterPasswordIndex {
            if (!file.exists()) {
                return MasterPasswordIndex(0)
            }

            val content = file.readText()
            return runCatching {
                Gson().fromJson(content, MasterPasswordIndex::class.java)
            }.getOrNull() ?: MasterPasswordIndex(0)
        }

        fun delete() {
            file.delete()
        }

        val file: File
            get() = File(IdGuardApplication.context.applicationContext.dataDir, fileName)
    }
}
