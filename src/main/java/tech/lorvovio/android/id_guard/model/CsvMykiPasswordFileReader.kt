/*
 * Turns rows from Myki CSV exports into PlainAccount records. readMykiAccounts tries a fixed list
 * of Android, iOS and Windows Myki formats and hands the header and rows to the first one whose
 * header check passes. The SecureTemplate extensions build one account of each kind from plain
 * strings: they wrap values in SecretFieldEntry, pass the basic fields through updateBasicFields,
 * convert custom name/value pairs and stamp a new revision change. One-time-password secrets are
 * turned into an otpauth URI and checked, and a secret that cannot produce a code throws
 * InvalidOtpUriException.
 */
package tech.lorvovio.android.id_guard.model

/**
 * Pairs named exactly "more password" become password-typed fields and all other pairs become note
 * fields, each keeping its own name through clone. Password entries come first, then notes, and
 * entries with an empty value are dropped, so [("more password","a"),("pin","")] yields one
 * password entry holding "a".
 */
fun SecureTemplate.makeMykiCustomEntries(customs: List<Pair<String, String>>): List<SecretFieldEntry> {
    return (customs.filter { it.first == "more password" }.map {
        SecretFieldEntry(TemplateField.password.clone(it.first), it.second)
    } + customs.filter { it.first != "more password" }.map {
        SecretFieldEntry(TemplateField.note.clone(it.first), it.second)
    }).filter { it.value.isNotEmpty() }
}

/**
 * True when any of the template's basic fields has the OneTimePassword key.
 */
val SecureTemplate.hasOneTimePassword: Boolean
    get() = basic.any {
        it.key == FieldKey.OneTimePassword
    }

fun makeValidOneTimePasswordUrl(secret: String): String {
    // Kindly assume you have not secret key, so we break down the check into two stages.
    // In the first stage, we will try to make an OTP authentication URL based on your
    // code, and then we will make sure it generates the OTP successfully.
    val authenticationUri = if (secret.startsWith("otpauth://")) {
        secret
    } else {
        OtpHelper.buildAuthenticationUri(secret, "totp")
    }

    // A null token means the URI could not produce a code; the exception carries the caller's raw
    // input, not the built URI.
    if (OtpHelper.initializeOtpToken(authenticationUri) == null) {
        throw OtpHelper.InvalidOtpUriException(secret)
    }

    return authenticationUri
}

fun makeBasicEntries(userName: String, password: String): List<SecretFieldEntry> {
    return listOf(
        SecretFieldEntry(TemplateField.userName, userName),
        SecretFieldEntry(TemplateField.password, password)
    )
}

/**
 * An empty secret returns an empty entry without any validation, so only a non-empty secret can
 * throw here.
 */
fun makeOneTimePasswordEntry(
    secret: String,
    field: TemplateField = TemplateField.oneTimePassword
): SecretFieldEntry {
    if (secret.isEmpty()) {
        return SecretFieldEntry(field, "")
    }

    // Kindly assume you have not secret key, so we break down the check into two stages.
    // In the first stage, we will try to make an OTP authentication URL based on your
    // code, and then we will make sure it generates the OTP successfully.
    val authenticationUri = makeValidOneTimePasswordUrl(secret)


    return SecretFieldEntry(field, authenticationUri)
}

/**
 * Falls back to plain user name and password when the template has no OTP field or the secret is
 * empty. Otherwise the entry reuses the template's own OTP field; the hasOneTimePassword check
 * keeps basic.first from throwing.
 */
fun SecureTemplate.makeBasicEntries(
    userName: String, password: String, secret: String
): List<SecretFieldEntry> {
    if (!hasOneTimePassword || secret.isEmpty()) {
        return makeBasicEntries(userName, password)
    }

    val oneTimePasswordEntry = makeOneTimePasswordEntry(
        secret, basic.first { it.key == FieldKey.OneTimePassword })

    return listOf(
        SecretFieldEntry(TemplateField.userName, userName),
        SecretFieldEntry(TemplateField.password, password),
        oneTimePasswordEntry
    )
}

/**
 * When the template has no OTP field, this always returns an entry on the default OTP field, with
 * an empty value if the secret is empty. When the template has one, an empty secret gives null and
 * a non-empty secret gives an entry on the default field.
 */
fun SecureTemplate.makeCustomOneTimePassword(secret: String): SecretFieldEntry? {
    if (!hasOneTimePassword) {
        return makeOneTimePasswordEntry(secret)
    }
    return if (secret.isEmpty()) {
        null
    } else {
        makeOneTimePasswordEntry(secret)
    }
}

fun SecureTemplate.makePlainAccount(
    title: String = "",
    appName: String,
    userName: String = "",
    password: String = "",
    secret: String = "",
    customs: List<Pair<String, String>>,
    tags: Set<String> = emptySet()
): PlainAccount {
    // Secret validation happens here first, so a bad OTP secret throws before any account is
    // built.
    val basics = makeBasicEntries(userName, password, secret)

    val customList = makeMykiCustomEntries(customs).toMutableList()
    // An OTP entry, when present, goes at index 0, ahead of the converted custom entries.
    makeCustomOneTimePassword(secret)?.let {
        customList.add(0, it)
    }

    return PlainAccount(
        identifier = identifier,
        appName = appName,
        basic = updateBasicFields(basics),
        custom = customList,
        title = title,
        tags = tags.ifEmpty {
            // Used only when the caller passes no tags. Here given tags replace the template's
            // localized tags, whereas the card, ID and contact builders merge the two.
            this.tags.getLocalized().toList()
        }.toList(),
        changes = Myki.makeRevisionChange(),
    )
}

fun SecureTemplate.makePaymentCardAccount(
    title: String, cardNumber: String, cardName: String, month: String, year: String, cvv: String,
    customs: List<Pair<String, String>>,
    tags: Set<String> = emptySet()
): PlainAccount {
    // The parsed card type fills both the account's appName and the cardType field.
    val card = PaymentCard.parse(cardNumber)
    // A one-digit month is zero-padded and the year is appended as given: month "3" and year "27"
    // give "0327", while "12" and "2027" give "122027". Neither part is validated.
    val validThrough = "${if (month.length == 1) "0$month" else month}$year"

    // Caller tags are a Set, so adding the template's localized tags merges them and drops
    // duplicates before the result becomes a list.
    return PlainAccount(
        identifier = identifier,
        appName = card.cardType,
        basic = updateBasicFields(
            listOf(
                SecretFieldEntry(TemplateField.cardNumber, cardNumber),
                SecretFieldEntry(TemplateField.cardType, card.cardType),
                SecretFieldEntry(TemplateField.cardIssuer, ""),
                SecretFieldEntry(TemplateField.cardHolderName, cardName),
                SecretFieldEntry(TemplateField.cardValidThrough, validThrough),
                SecretFieldEntry(TemplateField.cardSecurityCode, cvv),
                SecretFieldEntry(TemplateField.cardTransactionPassword, "")
            )
        ),
        custom = makeMykiCustomEntries(customs),
        title = title,
        tags = (tags + this.tags.getLocalized()).toList(),
        changes = Myki.makeRevisionChange()
    )
}

fun SecureTemplate.makeSecureNoteAccount(
    appName: String,
    note: String
): PlainAccount {
    // A secure note carries only the note text: no custom entries or title are passed, and tags
    // come from the template alone.
    return PlainAccount(
        identifier = identifier,
        appName = appName,
        basic = updateBasicFields(
            listOf(
                SecretFieldEntry(TemplateField.note, note)
            )
        ),
        tags = this.tags.getLocalized().toList(),
        changes = Myki.makeRevisionChange()
    )
}

fun SecureTemplate.makeIdCardAccount(
    appName: String,
    idType: String,
    idNumber: String,
    idName: String,
    idIssuanceDate: String,
    idExpirationDate: String,
    country: String,
    customs: List<Pair<String, String>>,
    tags: Set<String> = emptySet()
): PlainAccount {
    // All six ID values are stored as given, even empty ones. Only the custom pairs go through the
    // empty-value filter.
    return PlainAccount(
        identifier = identifier,
        appName = appName,
        basic = updateBasicFields(
            listOf(
                SecretFieldEntry(TemplateField.idType, idType),
                SecretFieldEntry(TemplateField.idNumber, idNumber),
                SecretFieldEntry(TemplateField.idName, idName),
                SecretFieldEntry(TemplateField.idIssueDate, idIssuanceDate),
                SecretFieldEntry(TemplateField.idExpirationDate, idExpirationDate),
                SecretFieldEntry(TemplateField.countryRegion, country)

            )
        ),
        custom = makeMykiCustomEntries(customs),
        tags = (tags + this.tags.getLocalized()).toList(),
        changes = Myki.makeRevisionChange()
    )
}

fun SecureTemplate.makeContactAccount(
    appName: String,
    firstName: String,
    middleName: String,
    lastName: String,
    email: String,
    firstAddressLine: String,
    secondAddressLine: String,
    prefix: String,
    gender: String,
    phoneNumber: String,
    city: String,
    country: String,
    zipCode: String,
    customs: List<Pair<String, String>>,
    tags: Set<String> = emptySet()
): PlainAccount {
    // The twelve contact fields are stored in this order as given, and custom pairs and tags are
    // handled as for ID cards.
    return PlainAccount(
        identifier = identifier,
        appName = appName,
        basic = updateBasicFields(
            listOf(
                SecretFieldEntry(TemplateField.firstName, firstName),
                SecretFieldEntry(TemplateField.middleName, middleName),
                SecretFieldEntry(TemplateField.lastName, lastName),
                SecretFieldEntry(TemplateField.email, email),
                SecretFieldEntry(TemplateField.firstAddressLine, firstAddressLine),
                SecretFieldEntry(TemplateField.secondAddressLine, secondAddressLine),
                SecretFieldEntry(TemplateField.prefix, prefix),
                SecretFieldEntry(TemplateField.gender, gender),
                SecretFieldEntry(TemplateField.phoneNumber, phoneNumber),
                SecretFieldEntry(TemplateField.city, city),
                SecretFieldEntry(TemplateField.countryRegion, country),
                SecretFieldEntry(TemplateField.zipCode, zipCode)

            )
        ),
        custom = makeMykiCustomEntries(customs),
        tags = (tags + this.tags.getLocalized()).toList(),
        changes = Myki.makeRevisionChange()
    )
}

/**
 * List == compares element by element in order, so the same columns in a different order compare
 * unequal.
 */
val isEqual: (List<String>, List<String>) -> Boolean = { l, r -> l == r }

fun CsvPasswordFileReader.readMykiAccounts(
    header: List<String>,
    rows: List<Array<String>>
): List<PlainAccount> {
    // Checks run top to bottom and the first format whose isValidHeader accepts the header wins,
    // so moving a branch can change which format takes an ambiguous header. A header that no
    // format accepts yields an empty list, not an error.
    return when {
        MykiAccount.androidAccount.isValidHeader(header) -> {
            MykiAccount.androidAccount.make(header, rows)
        }
        MykiAccount.android2fa.isValidHeader(header) -> {
            MykiAccount.android2fa.make(header, rows)
        }
        MykiAccount.androidPaymentCard.isValidHeader(header) -> {
            MykiAccount.androidPaymentCard.make(header, rows)
        }
        MykiAccount.androidSecureNote.isValidHeader(header) -> {
            MykiAccount.androidSecureNote.make(header, rows)
        }
        MykiAccount.androidIdCard.isValidHeader(header) -> {
            MykiAccount.androidIdCard.make(header, rows)
        }
        MykiAccount.androidIdentity.isValidHeader(header) -> {
            MykiAccount.androidIdentity.make(header, rows)
        }
        MykiAccount.iosAccount.isValidHeader(header) -> {
            MykiAccount.iosAccount.make(header, rows)
        }
        MykiAccount.ios2fa.isValidHeader(header) -> {
            MykiAccount.ios2fa.make(header, rows)
        }
        MykiAccount.iosPaymentCard.isValidHeader(header) -> {
            MykiAccount.iosPaymentCard.make(header, rows)
        }
        MykiAccount.iosSecureNote.isValidHeader(header) -> {
            MykiAccount.iosSecureNote.make(header, rows)
        }
        MykiAccount.iosIdCard.isValidHeader(header) -> {
            MykiAccount.iosIdCard.make(header, rows)
        }
        MykiAccount.iosIdentity.isValidHeader(header) -> {
            MykiAccount.iosIdentity.make(header, rows)
        }
        MykiWindowsAccount.isValidHeader(header) -> {
            MykiWindowsAccount.make(header, rows)
        }
        MykiWindows2fa.isValidHeader(header) -> {
            MykiWindows2fa.make(header, rows)
        }
        MykiWindowsPaymentCard.isValidHeader(header) -> {
            MykiWindowsPaymentCard.make(header, rows)
        }
        MykiWindowsSecureNote.isValidHeader(header) -> {
            MykiWindowsSecureNote.make(header, rows)
        }
        MykiWindowsIdCard.isValidHeader(header) -> {
            MykiWindowsIdCard.make(header, rows)
        }
        MykiWindowsIdentity.isValidHeader(header) -> {
            MykiWindowsIdentity.make(header, rows)
        }
        else -> listOf()
    }
}
