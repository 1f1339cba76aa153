/*
 * Derives a one-time password code from an entry's text value, or null when OtpHelper yields no
 * token.
 */
@file:JvmName("SecretFieldEntryKt")

package tech.lorvovio.android.id_guard.model

val SecretFieldEntry.oneTimePassword: String?
    get() {
        val otpToken = OtpHelper.initializeOtpToken(value)
        return if (otpToken != null) {
            OtpHelper.generateOtpCode((otpToken))
        } else {
            null
        }
    }
