/*
 * Converts rows of a Myki Windows identity export into contact accounts through
 * SecureTemplate.contact. The header row is checked with isValidHeader and then passed with the
 * data rows to make. make finds each named column once and reads all rows by those positions.
 * Columns outside the known set are copied as extra fields named by their header, followed by an
 * "Additional Info" entry.
 */
package tech.lorvovio.android.id_guard.model

object MykiWindowsIdentity {
	const val nickname = "nickname"
	const val firstName = "firstName"
	const val middleName = "middleName"
	const val lastName = "lastName"
	const val email = "email"
	const val firstAddressLine = "firstAddressLine"
	const val secondAddressLine = "secondAddressLine"
	const val title = "title"
	const val gender = "gender"
	const val number = "number"
	const val city = "city"
	const val country = "country"
	const val zipCode = "zipCode"
	const val additionalInfo = "additionalInfo"
	const val status = "status"
	const val tags = "tags"
	@Suppress("SpellCheckingInspection")
	private val headers = listOf(nickname, status, tags,
			firstName, middleName, lastName, email, firstAddressLine,
			secondAddressLine, title, gender, number,
			city, country, zipCode, additionalInfo)

	/**
	 * True when all sixteen names are present, in any order and alongside any other columns;
	 * status is required, but make ignores its value.
	 */
	fun isValidHeader(headerRow: List<String>) =
			headerRow.containsAll(headers)

	fun make(
			headerRow: List<String>,
			rows: List<Array<String>>
			) : List<PlainAccount> {
		// Each index is -1 when the name is absent, so calling make on an unchecked header fails
		// at the first row read.
		val nicknameIndex = headerRow.indexOf(nickname)
		val firstNameIndex = headerRow.indexOf(firstName)
		val middleNameIndex = headerRow.indexOf(middleName)
		val lastNameIndex = headerRow.indexOf(lastName)
		val emailIndex = headerRow.indexOf(email)
		val firstAddressLineIndex = headerRow.indexOf(firstAddressLine)
		val secondAddressLineIndex = headerRow.indexOf(secondAddressLine)
		val titleIndex = headerRow.indexOf(title)
		val genderIndex = headerRow.indexOf(gender)
		val numberIndex = headerRow.indexOf(number)
		val cityIndex = headerRow.indexOf(city)
		val countryIndex = headerRow.indexOf(country)
		val zipCodeIndex = headerRow.indexOf(zipCode)
		val additionalInfoIndex = headerRow.indexOf(additionalInfo)
		val tagsIndex = headerRow.indexOf(tags)


		// columns unknown to this format are kept as extra fields
		val otherIndexes = (headerRow - headers).map {
			headerRow.indexOf(it)
		}
		return rows.map {
			val mNickname = it[nicknameIndex]
			val mFirstName= it[firstNameIndex]
			val mMiddleName = it[middleNameIndex]
			val mLastName = it[lastNameIndex]
			val mEmail= it[emailIndex]
			val mFirstAddressLine = it[firstAddressLineIndex]
			val mSecondAddressLine = it[secondAddressLineIndex]
			val mTitle = it[titleIndex]
			val mGender = it[genderIndex]
			val mNumber = it[numberIndex]
			val mCity = it[cityIndex]
			val mCountry = it[countryIndex]
			val mZipCode = it[zipCodeIndex]
			val mAdditionalField = it[additionalInfoIndex]
			val mTags = Myki.parseMykiWindowsTags(it[tagsIndex])
			// The additional info pair is appended after the unknown columns, so it is always the
			// last extra field.
			val mExtraFields = otherIndexes.map { i ->
				headerRow[i] to it[i]
			} + ("Additional Info" to mAdditionalField)
			SecureTemplate.contact.makeContactAccount(
					mNickname,
					mFirstName,
					mMiddleName,
					mLastName,
					mEmail,
					mFirstAddressLine,
					mSecondAddressLine,
					mTitle,
					mGender,
					mNumber,
					mCity,
					mCountry,
					mZipCode,
					mExtraFields,
					mTags
			)
		}
	}
}
