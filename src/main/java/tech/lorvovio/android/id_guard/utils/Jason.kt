/*
 * Builds Gson serializers with HTML escaping turned off.
 */
package tech.lorvovio.android.id_guard.utils

import com.google.gson.GsonBuilder

object Jason {
    val safeBuilder: GsonBuilder
        get() = GsonBuilder().disableHtmlEscaping()

    fun toSafeJson(o: Any): String {
        return safeBuilder.create().toJson(o)
    }
}
