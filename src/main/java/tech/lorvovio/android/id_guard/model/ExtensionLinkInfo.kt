/*
 * Data holder pairing a name with a key string, compared by value.
 */
package tech.lorvovio.android.id_guard.model

data class ExtensionLinkInfo(
    val name: String,
    val key: String,
) {
}
