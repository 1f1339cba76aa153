package tech.lorvovio.android.id_guard.autofill

import java.time.Instant
import kotlin.math.abs
import tech.lorvovio.android.id_guard.model.KnownApps

/**
 * Snapshot of the package and web domain from the most recent parse, used to decide whether it
 * still applies.
 */
data class LastParsedInfo(
    val packageName: String,
    val webScheme: String,
    val webDomain: String,
    val time: Instant
) {
    /**
     * Check if this info has expired.
     * @param ts time in epoch seconds to compare against.
     * @return true when the parse time is more than three seconds away from [ts]
     */
    fun isInvalid(ts: Long): Boolean {
        // Absolute difference, so a timestamp earlier or later than the parse both count; for
        // example a parse at 100 s checked at 104 s gives age 4 and is invalid, at 103 s it is
        // still valid.
        val age = abs(time.epochSecond - ts)
        return age > 3
    }

    fun isSameDomain(host: String): Boolean {
        val mine = KnownApps.getUnifiedName(this.webDomain)
        val their = KnownApps.getUnifiedName(host)
        // True when the stored domain equals host directly, when its unified name equals host,
        // or when both share the same unified name.
        return this.webDomain == host || mine == host || mine == their
    }
}
