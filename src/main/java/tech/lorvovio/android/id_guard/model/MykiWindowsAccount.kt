/*
 * Turns rows of a Myki Windows password export into PlainAccount objects. A caller checks the
 * header row with isValidHeader, then passes it with the data rows to make. make finds each
 * column's position once and reads every row by those positions. Each row's URL picks a template
 * from KnownApps, which builds the account.
 */
package tech.lorvovio.android.id_guard.model

object MykiWindowsAccount {
	const val nickname = "nickname"
	const val url = "url"
	const val username = "username"
	const val password = "password"
	const val additionalInfo = "additionalInfo"
	const val twofaSecret = "twofaSecret"
	const val status = "status"
	const val tags = "tags"
	@Suppress("SpellCheckingInspection")
	private val headers = listOf(nickname, url, username, password, additionalInfo,
			twofaSecret, status, tags)

	/**
	 * Column order and extra columns do not matter, but every listed name must appear, including
	 * status, whose value make never reads.
	 */
	fun isValidHeader(headerRow: List<String>) =
			headerRow.containsAll(headers)

	fun make(
			headerRow: List<String>,
			rows: List<Array<String>>
			) : List<PlainAccount> {
		val nicknameIndex = headerRow.indexOf(nickname)
		val urlIndex = headerRow.indexOf(url)
		val usernameIndex = headerRow.indexOf(username)
		val passwordIndex = headerRow.indexOf(password)
		val additionalInfoIndex = headerRow.indexOf(additionalInfo)
		val twofaSecretIndex = headerRow.indexOf(twofaSecret)
		val tagsIndex = headerRow.indexOf(tags)

		// columns unknown to this format are kept as extra fields
		val otherIndexes = (headerRow - headers).map {
			headerRow.indexOf(it)
		}
		// Only failures inside makePlainAccount drop a row. A row shorter than a needed index, or
		// an error from tag parsing or template lookup, throws out of make instead.
		return rows.mapNotNull {
			val mNickname = it[nicknameIndex]
			val mUrl = it[urlIndex]
			val mUsername = it[usernameIndex]
			val mPassword = it[passwordIndex]
			val mAdditionalInfo = it[additionalInfoIndex]
			val mTwofaSecret = it[twofaSecretIndex]
			// Tags go through parseMykiWindowsTags here, as in the other Windows formats.
			val mTags = Myki.parseMykiWindowsTags(it[tagsIndex])
			val mExtraFields = otherIndexes.map { i ->
				headerRow[i] to it[i]
			} + ("Additional Info" to mAdditionalInfo)
			val template = KnownApps.getAllowedTemplate(mUrl)

			// rows that cannot be turned into an account are skipped
			try {
				template.makePlainAccount(mNickname, mUrl, mUsername, mPassword,
						mTwofaSecret, mExtraFields, mTags)
			} catch (e: Throwable) {
				null
			}
		}
	}
}
