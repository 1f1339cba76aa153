/*
 * Turns rows of a Myki Windows 2FA export into PlainAccount objects. Header names locate the known
 * columns, every other column becomes a custom name/value pair, and rows whose account cannot be
 * built are dropped.
 */
package tech.lorvovio.android.id_guard.model

object MykiWindows2fa {
    const val nickname = "nickname"
    const val status = "status"
    const val tags = "tags"
    const val authToken = "authToken"
    const val additionalInfo = "additionalInfo"

    private val headers = listOf(nickname, status, tags, authToken, additionalInfo)

    fun isValidHeader(headerRow: List<String>): Boolean {
        // Extra columns are allowed; only the five known names must be present.
        return headerRow.containsAll(headers)
    }

    fun make(headerRow: List<String>, rows: List<Array<String>>): List<PlainAccount> {
        val nicknameIndex = headerRow.indexOf(nickname)
        val authTokenIndex = headerRow.indexOf(authToken)
        val additionalInfoIndex = headerRow.indexOf(additionalInfo)
        val tagStringIndex = headerRow.indexOf(tags)

        // Subtraction removes every known name, leaving the unknown columns; indexOf returns the
        // first match, so duplicate unknown headers all read the first column.
        val additionalDataIndices = (headerRow - headers).map {
            headerRow.indexOf(it)
        }

        return rows.mapNotNull { row ->
            val issuer = row[nicknameIndex]
            val secret = row[authTokenIndex]
            val additionalInfoString = row[additionalInfoIndex]
            val tagString = row[tagStringIndex]
            val tags = Myki.parseMykiWindowsTags(tagString)

            val additionalData = additionalDataIndices.map {
                Pair(headerRow[it], row[it])
            } + Pair(Myki.additionalInfoHeader, additionalInfoString)

            // If the template lookup or account creation throws, that row is skipped instead of
            // failing the whole import.
            runCatching {
                KnownApps.getAllowedTemplate(issuer).makePlainAccount(
                    appName = issuer,
                    secret = secret,
                    customs = additionalData,
                    tags = tags
                )
            }.getOrNull()
        }
    }
}
