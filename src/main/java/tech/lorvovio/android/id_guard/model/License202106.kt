/*
 * Holds the fields of a versioned license payload, with its signatures and certificate.
 */
package tech.lorvovio.android.id_guard.model

data class License202106 (
    val version: Int,
    val data: String,
    val signature: String,
    val certificate: String,
    val csignature: String,
)
