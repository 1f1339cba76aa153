/*
 * Carries one package's certificate hash with its start and end values.
 */
package tech.lorvovio.android.id_guard.autofill

data class CertificateInfo(
    val name: String,
    val hash: String,
    val start: Long,
    val end: Long,
)
