/*
 * Holds a license time and the products it covers.
 */
package tech.lorvovio.android.id_guard.model

data class LicenseInfo(
    val time: Long,
    val products: List<Product>,
)
