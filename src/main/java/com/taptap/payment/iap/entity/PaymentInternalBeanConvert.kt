/*
 * Converts internal product and purchase beans into the public API beans. Product details get a
 * nested one-time offer built from the price fields, with the caller's clientId as provider.
 * Purchases get their internal state mapped to a numeric purchaseState and an acknowledged flag.
 */
package com.taptap.payment.iap.entity

import com.taptap.payment.iap.api.bean.ProductDetailInternalBean
import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.protocol.bean.PurchaseInternalBean

internal fun ProductDetailInternalBean.toApiBean(clientId: String): ProductDetails {
    return ProductDetails(
        type = this.type,
        id = this.id,
        name = this.name,
        price = ProductDetails.OneTimePurchaseOfferDetails(
            formatedPrice = this.price.formatPrice,
            priceAmountMicros = this.price.amount,
            priceCurrencyCode = this.price.currency
        ),
        description = this.description,
        regionId = this.regionId,
        provider = clientId
    )
}

/**
 * Each purchase field is copied across, except the state, which is turned into the two fields
 * below.
 */
internal fun PurchaseInternalBean.toApiBean(): Purchase {
    return Purchase(
        accountId = this.obfuscatedAccountId,
        billingRecordId = this.id,
        purchaseState = if (this.state == PurchaseInternalBean.State.PAID) {
            1
        } else {
            0
        },
        itemId = this.itemId,
        quantity = this.quantity,
        oderToken = this.orderToken,
        purchaseToken = this.purchaseToken,
        purchaseTime = this.purchaseTime,
        isAcknowledged = this.state == PurchaseInternalBean.State.COMPLETED,
    )
}
