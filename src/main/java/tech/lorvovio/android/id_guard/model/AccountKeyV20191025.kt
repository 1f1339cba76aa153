/*
 * Names the kinds of value an account entry can hold, one constant per kind.
 */
package tech.lorvovio.android.id_guard.model

enum class AccountKeyV20191025 {
    AppName,
    UserName,
    Birthday,
    SecurityQuestion,
    Text,
    Password,
    OneTimePassword,
    RecoveryCode,
    SecurityAnswer,
    Note,
    Attachment,
    Extra
}
