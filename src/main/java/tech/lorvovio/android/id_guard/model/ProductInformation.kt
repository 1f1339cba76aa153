package tech.lorvovio.android.id_guard.model

/**
 * @param sku product identifier
 * @param price price
 */
data class ProductInformation(
    var sku: String,
    var price: String? = null,
)
