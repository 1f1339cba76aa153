/*
 * Runs block and returns its result, or defaultValue if anything throws.
 */
package tech.lorvovio.android.id_guard.utils

fun <T> tryRun(defaultValue: T? = null, block: () -> T?): T? {
    return try {
        block()
    } catch (e: Throwable) {
        defaultValue
    }
}
