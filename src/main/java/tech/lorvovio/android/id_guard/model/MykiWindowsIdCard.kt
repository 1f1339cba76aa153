/*
 * Converts rows of a Myki Windows ID card export into PlainAccount objects built by
 * SecureTemplate.idCard. make resolves each known column's position from the header row once, then
 * reads every row by position and parses its tags. It gathers unrecognized columns, plus the
 * additional info, as labelled extra fields.
 */
package tech.lorvovio.android.id_guard.model

object MykiWindowsIdCard {
	const val nickname = "nickname"
	const val idType = "idType"
	const val idNumber = "idNumber"
	const val idName = "idName"
	const val idIssuanceDate = "idIssuanceDate"
	const val idExpirationDate = "idExpirationDate"
	const val idCountry = "idCountry"
	const val additionalInfo = "additionalInfo"
	const val status = "status"
	const val tags = "tags"
	@Suppress("SpellCheckingInspection")
	private val headers = listOf(nickname, status, tags,
			idType, idNumber, idName, idIssuanceDate, idExpirationDate,
			idCountry, additionalInfo)

	fun isValidHeader(headerRow: List<String>) =
			headerRow.containsAll(headers)

	/**
	 * Assumes isValidHeader returned true: an absent column gives indexOf -1, and reading index -1
	 * of a row array throws.
	 */
	fun make(
			headerRow: List<String>,
			rows: List<Array<String>>
			) : List<PlainAccount> {
		val nicknameIndex = headerRow.indexOf(nickname)
		val idTypeIndex = headerRow.indexOf(idType)
		val idNumberIndex = headerRow.indexOf(idNumber)
		val idNameIndex = headerRow.indexOf(idName)
		val idIssuanceDateIndex = headerRow.indexOf(idIssuanceDate)
		val idExpirationDateIndex = headerRow.indexOf(idExpirationDate)
		val idCountryIndex = headerRow.indexOf(idCountry)
		val additionalInfoIndex = headerRow.indexOf(additionalInfo)
		val tagsIndex = headerRow.indexOf(tags)


		// columns unknown to this format are kept as extra fields
		val otherIndexes = (headerRow - headers).map {
			headerRow.indexOf(it)
		}
		// No failure is caught here, so one bad row aborts the whole import, and the result has
		// exactly one entry per row.
		return rows.map {
			val mNickname = it[nicknameIndex]
			val mIdType = it[idTypeIndex]
			val mIdNumber = it[idNumberIndex]
			val mIdName = it[idNameIndex]
			val mIdIssuanceDate = it[idIssuanceDateIndex]
			val mIdExpirationDate = it[idExpirationDateIndex]
			val mIdCountry = it[idCountryIndex]
			val mAdditionalField = it[additionalInfoIndex]
			val mTags = Myki.parseMykiWindowsTags(it[tagsIndex])
			val mExtraFields = otherIndexes.map { i ->
				headerRow[i] to it[i]
			} + ("Additional Info" to mAdditionalField)

			SecureTemplate.idCard.makeIdCardAccount(
					mNickname,
					mIdType,
					mIdNumber,
					mIdName,
					mIdIssuanceDate,
					mIdExpirationDate,
					mIdCountry,
					mExtraFields,
					mTags
			)
		}
	}
}
