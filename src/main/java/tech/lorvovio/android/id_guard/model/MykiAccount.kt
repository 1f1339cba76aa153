/*
 * Defines how each known Myki export table layout is recognised and turned into PlainAccount
 * objects: six Android layouts with camel-case headers and six iOS layouts with title-case
 * headers. Each MykiAccount pairs a header list with a header check and a row converter. A caller
 * tests a header row with isValidHeader, then passes the data rows of a matching layout to make.
 * Columns are read by fixed position, so a row must have at least as many cells as its layout's
 * header. Cells beyond that count become extra note fields.
 */
package tech.lorvovio.android.id_guard.model

/**
 * One export layout: the expected header, a predicate that compares an actual header row with it,
 * and a converter from data rows to accounts.
 */
class MykiAccount(
    val header: List<String>,
    val valid0: (List<String>, List<String>) -> Boolean = isEqual,
    val make0: (List<String>, List<Array<String>>) -> List<PlainAccount>
) {
    /**
     * The actual row is passed first and the stored header second, so a custom valid0 can accept
     * header rows other than the stored one.
     */
    fun isValidHeader(row: List<String>): Boolean {
        return valid0(row, header)
    }
    /**
     * Every converter in the companion ignores headerRow and reads cells only by index.
     */
    fun make(headerRow: List<String>, rows: List<Array<String>>) = make0(headerRow, rows)

    companion object {
        // Android headers
        val androidAccount = MykiAccount(
            listOf("nickname", "url", "username", "password",
                "additionalInfo", "twofaSecret", "status", "tags"),
            make0 = { _, rows ->
                rows.map { row ->
                    val (nickname, url, username, password, additionalInfo) = row
                    // Kotlin destructuring on an Array stops at component5, so the sixth and later
                    // cells are read by index.
                    val twofaSecret = row[5]
                    // Index 6 ("status") is never read. A row with fewer than eight cells throws
                    // here, outside runCatching, and this ends the whole make call.
                    val tags = Myki.parseMykiTags(row[7])
                    // Keeps only the cells past the eight header columns. For example, a 10-cell
                    // row gives two notes, both labelled with the localized note name.
                    var notes = row.takeLast(row.size - 8).map { TemplateFieldNames.note.localized to it }
                    // The additional info is appended after the extra cells, so it is always the
                    // last custom field.
                    notes += "Additional Info" to additionalInfo  // additionalInfo
                    // Any exception from template lookup or account creation becomes null, and
                    // filterNotNull drops that row. One bad row is skipped, and the result can be
                    // shorter than the input.
                    runCatching {
                        KnownApps.getAllowedTemplate(url).makePlainAccount(nickname, url, username, password, twofaSecret,
                            notes, tags)
                    }.getOrNull()
                }.filterNotNull()
            }
        )
        // The template is looked up by nickname rather than URL, because this layout has no URL
        // column. Index 3 ("status") is unused.
        val android2fa = MykiAccount(
            listOf("nickname", "twofaSecret", "additionalInfo", "status", "tags"),
            make0 = { _, rows ->
                rows.map { row ->
                    val (nickname, twofaSecret, additionalInfo) = row
                    val tags = Myki.parseMykiTags(row[4])
                    var notes = row.takeLast(row.size - 5).map { TemplateFieldNames.note.localized to it }
                    notes += "Additional Info" to additionalInfo  // additionalInfo
                    runCatching {
                        KnownApps.getAllowedTemplate(nickname).makePlainAccount(appName = nickname,
                            secret = twofaSecret, customs = notes, tags = tags)
                    }.getOrNull()
                }.filterNotNull()
            }
        )
        // This converter has no runCatching, so an exception from makePaymentCardAccount ends the
        // whole import instead of skipping the row. Index 7 ("status") is skipped.
        val androidPaymentCard = MykiAccount(
            listOf("nickname", "cardNumber", "cardName",
                "exp_month", "exp_year", "cvv",
                    "additionalInfo", "status", "tags"),
            make0 = { _, rows ->
                rows.map { row ->
                    val (nickname, cardNumber, cardName, expMonth, expYear) = row
                    val cvv = row[5]
                    val additionalInfo = row[6]
                    val tags = Myki.parseMykiTags(row[8])
                    var notes = row.takeLast(row.size - 9).map { TemplateFieldNames.note.localized to it }
                    notes += "Additional Info" to additionalInfo  // additionalInfo
                    SecureTemplate.paymentCard.makePaymentCardAccount(nickname, cardNumber, cardName, expMonth, expYear,
                        cvv, notes, tags)
                }
            }
        )
        // Reads only the first two cells; status and any extra cells are dropped, and no notes or
        // tags are passed.
        val androidSecureNote = MykiAccount(
            listOf("title", "content", "status"),
            make0 = { _, rows -> rows.map { (title, content) -> SecureTemplate.secureNote.makeSecureNoteAccount(title, content) } })
        // Index 8 ("status") is not read, and tags come from index 9. The trailing comma after
        // make0 is allowed by Kotlin.
        val androidIdCard = MykiAccount(
            listOf("nickname", "idType", "idNumber", "idName", "idIssuanceDate", "idExpirationDate",
                "idCountry", "additionalInfo", "status", "tags"),
            make0 = { _, rows ->
                rows.map { row ->
                    val (nickname ,idType, idNumber, idName, idIssuanceDate) = row
                    val idExpirationDate = row[5]
                    val idCountry = row[6]
                    val additionalInfo = row[7]
                    val tags = Myki.parseMykiTags(row[9])
                    var notes = row.takeLast(row.size - 10).map { TemplateFieldNames.note.localized to it }
                    notes += "Additional Info" to additionalInfo  // additionalInfo
                    SecureTemplate.idCard.makeIdCardAccount(nickname, idType, idNumber, idName, idIssuanceDate,
                        idExpirationDate, idCountry, notes, tags)
                }
            },
        )
        // Thirteen named fields plus info, status and tags make 16 columns. Index 14 ("status") is
        // the only column that is not read.
        val androidIdentity = MykiAccount(
            listOf("nickname", "firstName", "middleName", "lastName", "email", "firstAddressLine",
                "secondAddressLine", "title", "gender", "number", "city", "country", "zipCode",
                "additionalInfo", "status", "tags"),
            make0 = { _, rows ->
                rows.map { row ->
                    val (nickname, firstName, middleName, lastName, email) = row
                    val firstAddressLine = row[5]
                    val secondAddressLine = row[6]
                    val title = row[7]
                    val gender = row[8]
                    val number = row[9]
                    val city = row[10]
                    val country = row[11]
                    val zipCode = row[12]
                    val additionalInfo = row[13]
                    val tags = Myki.parseMykiTags(row[15])
                    var notes = row.takeLast(row.size - 16).map { TemplateFieldNames.note.localized to it }
                    notes += "Additional Info" to additionalInfo  // additionalInfo
                    SecureTemplate.contact.makeContactAccount(nickname, firstName, middleName, lastName, email,
                        firstAddressLine, secondAddressLine, title, gender, number, city, country, zipCode,
                        notes,tags)
                }
            }
        )

        // iOS headers
        val iosAccount = MykiAccount(
            listOf("Nickname", "Url", "Username", "Password",
                "Additional Info", "Two Factor Secret", "Status"),
            make0 = { _, rows ->
                rows.map { row ->
                    var notes = row.takeLast(row.size - 7).map { TemplateFieldNames.note.localized to it }
                    // The iOS layouts have no tags column, so no tags are passed. Index 6
                    // ("status") is ignored, and cells from index 7 onward become notes.
                    notes += "Additional Info" to row[4]  // additionalInfo
                    runCatching {
                        KnownApps.getAllowedTemplate(row[1]).makePlainAccount(row[0], row[1], row[2], row[3], row[5],
                            notes)
                    }.getOrNull()
                }.filterNotNull()
            }
        )
        // Unlike android2fa, the info cell (index 1) comes before the secret (index 2). The
        // template is still chosen by nickname.
        val ios2fa = MykiAccount(
            listOf("Nickname", "Additional Info", "Two Factor Secret", "Status"),
            make0 = { _, rows ->
                rows.map { row ->
                    var notes = row.takeLast(row.size - 4).map { TemplateFieldNames.note.localized to it }
                    notes += "Additional Info" to row[1]  // additionalInfo
                    runCatching {
                        KnownApps.getAllowedTemplate(row[0]).makePlainAccount(appName = row[0], secret = row[2],
                            customs = notes)
                    }.getOrNull()
                }.filterNotNull()
            }
        )
        // The header entry "CardName" has no space, while the other entries do. The header check
        // follows the default valid0 applied to this list exactly as written.
        val iosPaymentCard = MykiAccount(
            listOf("Nickname", "Card Number", "CardName",
                "Exp Month", "Exp Year", "CVV", "Additional Info", "Status"),
            make0 = { _, rows ->
                rows.map { row ->
                    var notes = row.takeLast(row.size - 8).map { TemplateFieldNames.note.localized to it }
                    notes += "Additional Info" to row[6]  // additionalInfo
                    SecureTemplate.paymentCard.makePaymentCardAccount(row[0], row[1], row[2], row[3], row[4], row[5],
                        notes)
                }
            }
        )
        // Same conversion as androidSecureNote; only the header capitalisation differs.
        val iosSecureNote = MykiAccount(
            listOf("Title", "Content", "Status"),
            make0 = { _, rows -> rows.map { (title, content) -> SecureTemplate.secureNote.makeSecureNoteAccount(title, content) } }
        )
        // Both valid0 and make0 are given by position here. The stored header contains "Id Tyoe",
        // and the predicate returns true for either this list or the "Id Type" list.
        val iosIdCard = MykiAccount(
            listOf("Nickname", "Id Tyoe", "Id Number", "Id Name", "Id Issuance Date", "Id Expiration Date",
                "Id Country", "Additional Info", "Status"),
            { row, header -> row == header
                    || row == listOf("Nickname", "Id Type", "Id Number", "Id Name", "Id Issuance Date",
                        "Id Expiration Date","Id Country", "Additional Info", "Status") },  // also accept the correctly spelled header
            { _, rows ->
                rows.map { row ->
                    var notes = row.takeLast(row.size - 9).map { TemplateFieldNames.note.localized to it }
                    // Cells from index 9 onward become notes, and the info from index 7 is
                    // appended last. Index 8 ("status") is unused.
                    notes += "Additional Info" to row[7]  // additionalInfo
                    SecureTemplate.idCard.makeIdCardAccount(row[0], row[1], row[2], row[3], row[4], row[5], row[6],
                        notes)
                }
            },
        )
        // Fifteen columns with status last. Indices 0–12 go to the contact fields in header order.
        val iosIdentity = MykiAccount(
            listOf("Nickname", "First Name", "Middle Name", "Last Name", "Email", "First Address Line",
                "Second Address Line", "Title", "Gender", "Number", "City", "Country", "Zip Code",
                "Additional Info", "Status"),
            make0 = { _, rows ->
                rows.map { row ->
                    var notes = row.takeLast(row.size - 15).map { TemplateFieldNames.note.localized to it }
                    notes += "Additional Info" to row[13]  // additionalInfo
                    SecureTemplate.contact.makeContactAccount(row[0], row[1], row[2], row[3], row[4], row[5], row[6],
                        row[7], row[8], row[9], row[10], row[11], row[12], notes)
                }
            }
        )
    }
}
