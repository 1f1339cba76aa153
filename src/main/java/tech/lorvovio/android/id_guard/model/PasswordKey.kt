/*
 * JSON model of a password key, read with Gson; keyCipher, version and cipher may be absent from
 * the JSON.
 */
package tech.lorvovio.android.id_guard.model

import com.google.gson.Gson

/**
 * A password key in its JSON form.
 *
 * {"time":10,"name":"name of value","keyCipher":"..","version":1,"cipher":".."}
 */
data class PasswordKey(
    val time: Int,
    val name: String,
    val keyCipher: String?,
    val version: Int?,
    val cipher: String?
) {
    companion object {
        fun parse(json: String): PasswordKey? {
            return try {
                // Any Throwable, including malformed JSON, makes parse return null.
                Gson().fromJson(json, PasswordKey::class.java)
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * Leaves keyCipher null.
         */
        fun make(time: Int, name: String, version: Int, cipher: String): PasswordKey {
            return PasswordKey(time, name, null, version, cipher)
        }
    }
}
