/*
 * A named, typed value carried in the fields list of an export record.
 */
package tech.lorvovio.android.id_guard.me

data class ExportEntry(
    val name: String,
    val value: String,
    val type: String,
    val isSecret: Boolean? = null
)
