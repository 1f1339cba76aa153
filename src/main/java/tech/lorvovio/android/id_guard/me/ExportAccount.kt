/*
 * Holds one account's data in export form and flattens it into a string row whose columns follow
 * the companion header, with fields, attachments and tags passed through makeJson.
 */
package tech.lorvovio.android.id_guard.me

import tech.lorvovio.android.id_guard.utils.makeJson

data class ExportAccount(
    val identifier: String,
    val title: String? = null,
    val nameOrUrl: String,
    val userName: String?,
    val password: String?,
    val fields: List<ExportEntry>?,
    val attachment: List<String>?,
    val logo: String?,
    val tags: List<String>?,
) {
    /**
     * The argument order must match header, since both define the same nine columns.
     */
    fun getRow(): Array<String> {
        return makeRow(
            identifier,
            title,
            nameOrUrl,
            userName,
            password,
            makeJson(fields),
            makeJson(attachment),
            logo,
            makeJson(tags)
        )
    }

    companion object {
        val header: Array<String> = arrayOf(
            "identifier",
            "title",
            "nameOrUrl",
            "userName",
            "password",
            "fields",
            "attachment",
            "logo",
            "tags",
        )
    }
}
