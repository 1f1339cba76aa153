/*
 * Master password key record read from JSON by Gson; parse returns null instead of throwing on
 * malformed text.
 */
package tech.lorvovio.android.id_guard.model

import com.google.gson.Gson

data class MasterPasswordKey(
    val version: Int,
    val name: String,
    val time: Int,
    val cipher: String
) {
    companion object {
        fun parse(json: String): MasterPasswordKey? {
            return runCatching {
                Gson().fromJson(json, MasterPasswordKey::class.java)
            }.getOrNull()
        }
    }
}
