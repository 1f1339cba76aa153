/*
 * Maps raw field keys to FieldKey categories: user names, the many password variants, security
 * questions and answers, and plain text fields. Any key not listed, including an empty one, falls
 * back to AppName, the same category as appName itself.
 */
@file:JvmName("AccountProfileKt")

package tech.lorvovio.android.id_guard.model

internal val String.fieldKey: FieldKey
    get() = when (this) {
        "otpauth" -> FieldKey.OneTimePassword
        "appName" -> FieldKey.AppName
        "userName", "emailUserName", "phone" -> FieldKey.UserName
        "password", "webPassword", "paymentPassword", "usbKeyPassword", "jiansheYinhangLongzhifuPassword",
        "jiansheYinhangYoudunPassword", "phoneBankPassword", "mobileAppPassword", "creditCardAppPassword",
        "inquiryBankPassword", "smsBankPassword", "hardwareKeyPassword" -> FieldKey.Password

        "recoveryCode" -> FieldKey.RecoveryCode
        "birthday" -> FieldKey.Birthday
        "securityQuestion1", "securityQuestion2", "securityQuestion3" -> FieldKey.SecurityQuestion
        "securityAnswer1", "securityAnswer2", "securityAnswer3" -> FieldKey.SecurityAnswer
        "uniqueID", "qq", "weixin", "emergencyContact1", "emergencyContact2", "emergencyContact3",
        "rescueEmail", "rescueEmail2" -> FieldKey.Text
        "note" -> FieldKey.Note
        else -> FieldKey.AppName
    }
