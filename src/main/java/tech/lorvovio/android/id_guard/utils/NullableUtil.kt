/*
 * Null-or-empty checks for nullable text and nullable collections.
 */
package tech.lorvovio.android.id_guard.utils

fun CharSequence?.isNullOrEmpty(): Boolean {
    return this == null || this.isEmpty()
}

fun <X, T : Collection<X>?> T.isNullOrEmpty(): Boolean {
    return this == null || this.isEmpty()
}
