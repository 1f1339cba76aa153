/*
 * Holds an initial and a main string read from JSON; update keeps initial and replaces main.
 */
package tech.lorvovio.android.id_guard.model

import com.google.gson.Gson

data class RepositoryIndex(val initial: String, val main: String) {
    fun update(version: String): RepositoryIndex {
        return RepositoryIndex(initial, version)
    }

    companion object {
        fun make(json: String): RepositoryIndex? {
            return try {
                Gson().fromJson(json, RepositoryIndex::class.java)
            } catch (ignore: Throwable) {
                null
            }
        }
    }
}
