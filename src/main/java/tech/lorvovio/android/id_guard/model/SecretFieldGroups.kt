/*
 * Groups secret field entries into basic, advanced and custom lists, each empty by default.
 */
package tech.lorvovio.android.id_guard.model

data class SecretFieldGroups(
    var basic: List<SecretFieldEntry> = emptyList(),
    var advanced: List<SecretFieldEntry> = emptyList(),
    var custom: List<SecretFieldEntry> = emptyList(),
)
