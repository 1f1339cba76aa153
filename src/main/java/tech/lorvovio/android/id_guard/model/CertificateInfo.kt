/*
 * Groups a Long start and end with a public key string.
 */
package tech.lorvovio.android.id_guard.model

data class CertificateInfo(
    val start: Long,
    val end: Long,
    val publicKey: String,
)
