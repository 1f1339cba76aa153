/*
 * Immutable record pairing a Long time with a name string.
 */
package tech.lorvovio.android.id_guard.model

data class Product(val time: Long, val name: String)
