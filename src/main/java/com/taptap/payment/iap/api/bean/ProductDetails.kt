/*
 * Product shape handed to the game; productId returns id, and icon is set after construction
 * rather than passed in.
 */
package com.taptap.payment.iap.api.bean

/**
 * A product as the game sees it; icon is the app's icon from the product query.
 */
class ProductDetails(
    val type: String?,
    val id: String,
    val name: String?,
    val price: OneTimePurchaseOfferDetails,
    val description: String?,
    val regionId: String?,
    val provider: String,
) {
    val productId: String get() = id

    var icon: String? = null

    class OneTimePurchaseOfferDetails(
        val formatedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
    )
}
