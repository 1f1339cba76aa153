/*
 * Immutable name and key pair, with value-based equality and copy from the data class.
 */
package tech.lorvovio.android.id_guard.model

data class ExtensionBindingInfo(val name: String, val key: String)
