/*
 * Clamps a comparable value to minimal..maximum, checking minimal first: 5.limit(0, 3) returns 3.
 */
@file:JvmName("ComparableKt")

package tech.lorvovio.android.id_guard.utils

fun <T : Comparable<T>> T.limit(minimal: T, maximum: T): T {
    if (this < minimal) {
        return minimal
    }

    if (this > maximum) {
        return maximum
    }

    return this
}
