/*
 * Small helpers for reading cursor columns by name, measuring elapsed time and formatting dates.
 */
package tech.lorvovio.android.id_guard.utils

import android.database.Cursor
import android.os.SystemClock
import java.text.DateFormat
import java.time.Instant
import java.util.Date

/**
 * Column values by column name; an unknown name throws IllegalArgumentException.
 */
fun Cursor.getIntValue(columnName: String): Int = getInt(getColumnIndexOrThrow(columnName))

fun Cursor.getLongValue(columnName: String): Long = getLong(getColumnIndexOrThrow(columnName))

/**
 * A NULL column reads as an empty string.
 */
fun Cursor.getStringValue(columnName: String): String = getString(getColumnIndexOrThrow(columnName)) ?: ""

/**
 * True once at least interval seconds have passed since this instant.
 */
fun Instant.isElapsed(interval: Long): Boolean = !Instant.now().isBefore(plusSeconds(interval))

/**
 * Milliseconds since an event recorded as wall time (time) and SystemClock.elapsedRealtime (tick).
 * The tick cannot be moved by changing the clock, so it is used while it still counts from the
 * same boot; after a reboot it restarts below the recorded tick and only the wall time is left.
 */
fun calculateRealElapsedTime(now: Date, time: Long, tick: Long): Long {
    val currentTick = SystemClock.elapsedRealtime()
    // Example: a recorded tick of 5000 and a current tick of 8000 give 3000 ms. A current tick of
    // 1000 after a reboot is below 5000, so the result is now.time minus time.
    return if (currentTick >= tick) currentTick - tick else now.time - time
}

/**
 * Turns seconds since the epoch into an Instant. Negative values give instants before the epoch.
 */
fun toInstantInSeconds(seconds: Long): Instant = Instant.ofEpochSecond(seconds)

/**
 * Date and time in the default locale's short form.
 */
fun Date.toShortTime(): String = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(this)

/**
 * Seconds since the epoch.
 */
fun Date.getTimestamp(): Int = (time / 1000).toInt()
