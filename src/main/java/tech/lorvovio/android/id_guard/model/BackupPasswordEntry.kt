/*
 * Immutable record of one backup password entry listed in a container index.
 */
package tech.lorvovio.android.id_guard.model

data class BackupPasswordEntry(
    val name: String,
    val key: String,
    val cipher: String,
    val keyCipher: String?
)
