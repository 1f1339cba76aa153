/*
 * Converts rows of a Myki Windows payment card export into accounts built by
 * SecureTemplate.paymentCard. make maps header names to positions once, then reads each row's card
 * fields and parses its tags. Leftover columns become labelled extra fields.
 */
package tech.lorvovio.android.id_guard.model

object MykiWindowsPaymentCard {
	const val nickname = "nickname"
	const val cardNumber = "cardNumber"
	const val cardName = "cardName"
	const val exp_month = "exp_month"
	const val exp_year = "exp_year"
	const val cvv = "cvv"
	const val additionalInfo = "additionalInfo"
	const val status = "status"
	const val tags = "tags"
	@Suppress("SpellCheckingInspection")
	private val headers = listOf(nickname, status, tags,
			cardNumber, cardName, exp_month, exp_year, cvv, additionalInfo)

	/**
	 * Requires all nine listed names, in any order, with other columns allowed.
	 */
	fun isValidHeader(headerRow: List<String>) =
			headerRow.containsAll(headers)

	fun make(
			headerRow: List<String>,
			rows: List<Array<String>>
			) : List<PlainAccount> {
		val nicknameIndex = headerRow.indexOf(nickname)
		val cardNumberIndex = headerRow.indexOf(cardNumber)
		val cardNameIndex = headerRow.indexOf(cardName)
		// Expiry month and year are passed on as read, with no parsing or range check here.
		val expMonthIndex = headerRow.indexOf(exp_month)
		val expYearIndex = headerRow.indexOf(exp_year)
		val cvvIndex = headerRow.indexOf(cvv)
		val additionalInfoIndex = headerRow.indexOf(additionalInfo)
		val tagsIndex = headerRow.indexOf(tags)


		// columns unknown to this format are kept as extra fields
		val otherIndexes = (headerRow - headers).map {
			headerRow.indexOf(it)
		}
		// Any exception from the template or from a short row propagates, stopping the import
		// rather than skipping the row.
		return rows.map {
			val mNickname = it[nicknameIndex]
			val mCardNumber = it[cardNumberIndex]
			val mCardName = it[cardNameIndex]
			val mExpMonth = it[expMonthIndex]
			val mExpYear = it[expYearIndex]
			val mCvv = it[cvvIndex]
			val mAdditionalField = it[additionalInfoIndex]
			val mTags = Myki.parseMykiWindowsTags(it[tagsIndex])
			val mExtraFields = otherIndexes.map { i ->
				headerRow[i] to it[i]
			} + ("Additional Info" to mAdditionalField)

			SecureTemplate.paymentCard.makePaymentCardAccount(
					mNickname,
					mCardNumber,
					mCardName,
					mExpMonth,
					mExpYear,
					mCvv,
					mExtraFields,
					mTags
			)
		}
	}
}
