package tech.lorvovio.android.id_guard.me

import android.webkit.MimeTypeMap
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AttachmentInfo
import tech.lorvovio.android.id_guard.model.FieldKey
import tech.lorvovio.android.id_guard.model.SecretFieldEntry
import tech.lorvovio.android.id_guard.model.TemplateField
import tech.lorvovio.android.id_guard.model.cardNumber
import tech.lorvovio.android.id_guard.utils._assert

/**
 * Uses the key name as a stable id, while the name is localized and varies with the language.
 */
val SecretFieldEntry.export: ExportEntry
    get() = ExportEntry(
        name = localizedName,
        value = value,
        id = key.name,
        // Only emit the flag when the value is secret.
        isHiddenValue = if (isSecret) true else null,
    )

val AccountItem.exportLogo: String?
    get() {
        return logoAttachmentInfo?.exportedFileName
    }

val AccountItem.exportAttachments: List<String>
    get() {
        return attachments.map { it.exportedFileName }
    }

val AccountItem.exportCustomFields: List<ExportEntry>
    get() {
        // Shared by the card, note, contact and ID exports. Empty values and attachment fields are
        // left out, so only filled-in custom entries are written.
        return plainCustom
            .filter { it.value.isNotEmpty() }
            .filter { it.key != FieldKey.Attachment }
            .map { it.export }
    }

val AccountItem.exportAccount: ExportAccount
    get() {
        // Collects basic, custom and advanced fields together, unlike the other exports, which
        // take only custom fields. Empty values and attachment entries are dropped, so attachments
        // appear only in the attachments list.
        val exportCustomFields = (plainBasic + plainCustom + plainAdvanced)
            .filter { it.value.isNotEmpty() }
            .filter { it.key != FieldKey.Attachment }
            .map { it.export }

        // The password lookup below would pick up the card transaction password if these two keys
        // were ever equal.
        _assert(TemplateField.password != TemplateField.cardTransactionPassword)
        val exportAttachments = this.exportAttachments

        return ExportAccount(
            id = identifier,
            otpAuthUrl = title.let { if (it.isEmpty()) null else it },

            appName = appName,
            userName = getFirstEntryValue(FieldKey.UserName),
            password = getFirstEntryValue(TemplateField.password),
            customField = exportCustomFields.let { if (it.isEmpty()) null else it },

            attachments = exportAttachments.let { if (it.isEmpty()) null else it },
            logo = exportLogo,
            tags = tags.let { if (it.isEmpty()) null else it },
        )
    }

val AccountItem.exportPaymentCard: ExportPaymentCard
    get() {
        val exportCustomFields = this.exportCustomFields
        val exportAttachments = this.exportAttachments

        return ExportPaymentCard(
            title = title,

            appName = appName,

            cardNumber = cardNumber,

            cardType = getFirstEntryValue(TemplateField.cardType),
            cardIssuer = getFirstEntryValue(TemplateField.cardIssuer),
            cardHolderName = getFirstEntryValue(TemplateField.cardHolderName),

            cardValidThrough = getFirstEntryValue(TemplateField.cardValidThrough),

            cardSecurityCode = getFirstEntryValue(TemplateField.cardSecurityCode),

            cardTransactionPassword = getFirstEntryValue(TemplateField.cardTransactionPassword),

            customField = exportCustomFields.let { if (it.isEmpty()) null else it },

            attachments = exportAttachments.let { if (it.isEmpty()) null else it },
            logo = exportLogo,
            tags = tags.let { if (it.isEmpty()) null else it },
        )
    }

val AccountItem.exportSecureNote: ExportSecureNote
    get() {
        val exportCustomFields = this.exportCustomFields
        val exportAttachments = this.exportAttachments

        return ExportSecureNote(
            appName = appName,
            note = getFirstEntryValue(TemplateField.note) ?: "",

            customField = exportCustomFields.let { if (it.isEmpty()) null else it },

            attachments = exportAttachments.let { if (it.isEmpty()) null else it },
            logo = exportLogo,
            tags = tags.let { it.ifEmpty { null } },
        )
    }

val AccountItem.exportContact: ExportContact
    get() {
        val customFields = exportCustomFields
        val exportAttachments = this.exportAttachments

        return ExportContact(
            appName = appName,
            firstName = getFirstEntryValue(TemplateField.firstName),
            middleName = getFirstEntryValue(TemplateField.middleName),
            lastName = getFirstEntryValue(TemplateField.lastName),

            email = getFirstEntryValue(TemplateField.email),

            firstAddressLine = getFirstEntryValue(TemplateField.firstAddressLine),
            secondAddressLine = getFirstEntryValue(TemplateField.secondAddressLine),
            prefix = getFirstEntryValue(TemplateField.prefix),
            gender = getFirstEntryValue(TemplateField.gender),
            phoneNumber = getFirstEntryValue(TemplateField.phoneNumber),
            city = getFirstEntryValue(TemplateField.city),
            countryRegion = getFirstEntryValue(TemplateField.countryRegion),
            zipCode = getFirstEntryValue(TemplateField.zipCode),

            customField = customFields.let { if (it.isEmpty()) null else it },

            attachments = exportAttachments.let { if (it.isEmpty()) null else it },
            logo = exportLogo,
            tags = tags.let { it.ifEmpty { null } },
        )
    }

val AccountItem.exportIdCard: ExportIdCard
    get() {
        val customFields = exportCustomFields
        val exportAttachments = this.exportAttachments

        return ExportIdCard(
            appName = appName,
            idType = getFirstEntryValue(TemplateField.idType) ?: "",
            idNumber = getFirstEntryValue(TemplateField.idNumber),
            holderName = getFirstEntryValue(TemplateField.idName),
            idIssueDate = getFirstEntryValue(TemplateField.idIssueDate),
            idExpirationDate = getFirstEntryValue(TemplateField.idExpirationDate),

            issuer = getFirstEntryValue(TemplateField.countryRegion),

            customField = customFields.let { if (it.isEmpty()) null else it },

            attachments = exportAttachments.let { if (it.isEmpty()) null else it },
            logo = exportLogo,
            tags = tags.let { it.ifEmpty { null } },
        )
    }

@Suppress("MemberVisibilityCanBePrivate")
val AttachmentInfo.fileExtension: String?
    get() {
        // This is null when the MIME type has no known extension.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(sharingMime)
    }

val AttachmentInfo.exportedFileName: String
    get() {
        // Because fileExtension may be null, the name can end in ".null", for example "abc.null".
        return "$identifier.$fileExtension"
    }
