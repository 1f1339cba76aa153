/*
 * Converts rows of a Myki Windows secure note export into note accounts, using only the nickname
 * and content columns.
 */
package tech.lorvovio.android.id_guard.model

object MykiWindowsSecureNote {
	const val nickname = "nickname"
	const val content = "content"
	const val status = "status"
	@Suppress("SpellCheckingInspection")
	private val headers = listOf(
			nickname,
			status,
			content
	)

	/**
	 * status must appear but is never read, and other columns are dropped, not kept as extra
	 * fields.
	 */
	fun isValidHeader(headerRow: List<String>) =
			headerRow.containsAll(headers)

	fun make(
			headerRow: List<String>,
			rows: List<Array<String>>
			) : List<PlainAccount> {
		val nicknameIndex = headerRow.indexOf(nickname)
		val contentIndex = headerRow.indexOf(content)


		return rows.map {
			val mNickname = it[nicknameIndex]
			val mContent = it[contentIndex]
			SecureTemplate.secureNote.makeSecureNoteAccount(
					mNickname,
					mContent
			)
		}
	}
}
