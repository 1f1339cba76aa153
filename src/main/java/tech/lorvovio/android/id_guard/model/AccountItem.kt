package tech.lorvovio.android.id_guard.model

val AccountItem.isPaymentCard: Boolean get() = identifier == "paymentCard"

/**
 * Empty when no basic field is the card number field.
 */
val AccountItem.cardNumber: String get() = plainBasic.firstOrNull { it.field == TemplateField.cardNumber }?.value ?: ""

/**
 * Falls back to a name derived from appName only when identifier is empty.
 */
val AccountItem.unifiedName: String get() = identifier.ifEmpty { KnownApps.getUnifiedName(appName) }

val AccountItem.identifierOrName: String get() = identifier.ifEmpty { appName }

val AccountItem.passwordEntries: List<SecretFieldEntry>
    get() {
        return getEntries(FieldKey.Password)
    }
