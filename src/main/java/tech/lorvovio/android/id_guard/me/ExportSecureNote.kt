/*
 * Holds one secure note for export as a row whose six cells line up with the companion header,
 * with the three lists encoded through makeJson.
 */
package tech.lorvovio.android.id_guard.me

import tech.lorvovio.android.id_guard.utils.makeJson

data class ExportSecureNote(
    val name: String,
    val note: String,
    val fields: List<ExportEntry>?,
    val attachment: List<String>?,
    val logo: String?,
    val tags: List<String>?
) {
    /**
     * Keep this order in step with header when adding or moving a column.
     */
    val row
        get() =
            makeRow(
                name,
                note,
                makeJson(fields),
                makeJson(attachment),
                logo,
                makeJson(tags),
            )

    companion object {
        val header = arrayOf(
            "name",
            "note",
            "fields",
            "attachment",
            "logo",
            "tags",
        )
    }
}
