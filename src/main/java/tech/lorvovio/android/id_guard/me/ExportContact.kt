/*
 * Holds one contact for export and flattens it into a row of strings laid out in the same order as
 * the companion header.
 */
package tech.lorvovio.android.id_guard.me

import tech.lorvovio.android.id_guard.utils.makeJson

data class ExportContact(
    val name: String,
    val firstName: String?,
    val middleName: String?,
    val lastName: String?,
    val email: String?,
    val firstAddressLine: String?,
    val secondAddressLine: String?,
    val prefix: String?,
    val gender: String?,
    val phone: String?,
    val city: String?,
    val countryRegion: String?,
    val zip: String?,
    val fields: List<ExportEntry>?,
    val attachment: List<String>?,
    val logo: String?,
    val tags: List<String>?
) {
    /**
     * A getter, so it is rebuilt on each read; the three lists pass through makeJson and the other
     * fields go to makeRow as they are, and gender is in neither this row nor the header.
     */
    val row: Array<String>
        get() = makeRow(
            this.name,
            this.firstName,
            this.middleName,
            this.lastName,
            this.email,
            this.firstAddressLine,
            this.secondAddressLine,
            this.prefix,
            this.phone,
            this.city,
            this.countryRegion,
            this.zip,
            makeJson(this.fields),
            makeJson(this.attachment),
            this.logo,
            makeJson(this.tags)
        )

    companion object {
        // Entry i names value i of row, so both must change together at the same index.
        val header: Array<String> = arrayOf(
            "name",
            "firstName",
            "middleName",
            "lastName",
            "email",
            "firstAddressLine",
            "secondAddressLine",
            "prefix",
            "phone",
            "city",
            "countryRegion",
            "zip",
            "fields",
            "attachment",
            "logo",
            "tags"
        )
    }

}
