/*
 * Holds one ID card for export and flattens it into a string row whose columns follow the
 * companion header in order.
 */
package tech.lorvovio.android.id_guard.me

import tech.lorvovio.android.id_guard.utils.makeJson

data class ExportIdCard(
    val card: String,
    val type: String,
    val number: String?,
    val name: String?,
    val issueDate: String?,
    val expirationDate: String?,
    val countryRegion: String?,
    val fields: List<ExportEntry>?,
    val attachment: List<String>?,
    val logo: String?,
    val tags: List<String>?
) {
    /**
     * Rebuilt on each read; fields, attachment and tags go through makeJson and the rest go to
     * makeRow unchanged, eleven values in all.
     */
    val row: Array<String>
        get() = makeRow(
            this.card,
            this.type,
            this.number,
            this.name,
            this.issueDate,
            this.expirationDate,
            this.countryRegion,
            makeJson(this.fields),
            makeJson(this.attachment),
            this.logo,
            makeJson(this.tags)
        )

    companion object {
        // Must list the same eleven names in the same order as row.
        val header: Array<String> = arrayOf(
            "card",
            "type",
            "number",
            "name",
            "issueDate",
            "expirationDate",
            "countryRegion",
            "fields",
            "attachment",
            "logo",
            "tags"
        )
    }
}
