/*
 * Holds one payment card for export and turns it into a row whose cells follow the order of the
 * companion header. Text values go into the row as they are, while the fields, attachment and tags
 * lists are each encoded with makeJson so that each list fills a single cell.
 */
package tech.lorvovio.android.id_guard.me

import tech.lorvovio.android.id_guard.utils.makeJson

data class ExportPaymentCard(
    val title: String? = null,
    val name: String,
    val number: String,
    val type: String?,

    val issuer: String?,
    val cardholder: String?,
    val validThrough: String?,
    val securityCode: String?,
    val transactionPassword: String?,
    val fields: List<ExportEntry>?,
    val attachment: List<String>?,
    val logo: String?,
    val tags: List<String>?,
) {
    /**
     * Rebuilt on every read. The argument order must match header one to one, because a column
     * added to one side only would shift every later cell under the wrong heading.
     */
    val row
        get() =
            makeRow(
                title,
                name,
                number,
                type,
                issuer,
                cardholder,
                validThrough,
                securityCode,
                transactionPassword,
                makeJson(fields),
                makeJson(attachment),
                logo,
                makeJson(tags),
            )

    companion object {
        val header = arrayOf(
            "title",
            "name",
            "number",
            "type",
            "issuer",
            "cardholder",
            "validThrough",
            "securityCode",
            "transactionPassword",
            "fields",
            "attachment",
            "logo",
            "tags",
        )
    }
}
