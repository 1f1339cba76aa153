/*
 * Persists one epoch-seconds timestamp in the Config file and reports whether it has aged past a
 * given interval; update stamps the current time.
 */
package tech.lorvovio.android.id_guard.model

import java.time.Instant

import tech.lorvovio.android.id_guard.utils.isElapsed

class TimestampConfig(name: String) : Config(name) {
    // Stored either as epoch seconds or as an ISO-8601 instant
    var timestamp: Long? get() = runCatching {
        if (file.exists().not()) return null
        file.readText().run {
            // A failed ISO-8601 parse is rethrown to the outer runCatching, so the getter yields
            // null.
            runCatching { toLong() }.getOrNull() ?: runCatching { Instant.parse(this).epochSecond }.getOrThrow()
        }
    }.getOrNull()
        set(value) {
            runCatching { file.writeText(value!!.toString()) }.getOrNull()
        }

    fun update() {
        timestamp = Instant.now().epochSecond
    }

    fun isExpired(interval: Long): Boolean {
        // A missing or unreadable timestamp counts as expired.
        return timestamp?.run { Instant.ofEpochSecond(this).isElapsed(interval) } ?: true
    }
}
