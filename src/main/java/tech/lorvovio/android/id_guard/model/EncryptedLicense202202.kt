package tech.lorvovio.android.id_guard.model

import androidx.annotation.Keep

/**
 * License string version 202202.
 */
@Keep
data class EncryptedLicense202202(
    val key: String,
    val cipher: String
) {
}
