/*
 * Lists the kinds of account field and marks which of them hold secrets.
 */
package tech.lorvovio.android.id_guard.model

/**
 * The kind of an account field. Stored by name (FieldEntry.key, TemplateField.fieldKey,
 * FieldChange.key) and read back with valueOf, so renaming a constant breaks stored keys.
 */
enum class FieldKey {
    AppName,
    UserName,
    Password,
    Note,
    OneTimePassword,
    Attachment,
    Url,
    Birthday,
    SecurityQuestion,
    SecurityAnswer,
    Text,
    RecoveryCode,
    Extra;

    /**
     * Values of these kinds are encrypted with the account key when the account is saved; every
     * other kind, including Text and Note, is stored as typed.
     */
    val isSecret: Boolean
        get() = when (this) {
            // A new kind falls to the else branch and is not secret; it must be listed here to be
            // encrypted.
            Password,
            OneTimePassword,
            RecoveryCode,
            SecurityAnswer -> true
            else -> false
        }
}
