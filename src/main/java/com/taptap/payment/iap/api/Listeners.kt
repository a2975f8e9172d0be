/*
 * Listeners through which the IAP calls answer, each taking a TapPaymentResult first; product
 * answers also carry unavailable product ids, and purchases or purchase lists may be null.
 */
package com.taptap.payment.iap.api

import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.protocol.bean.TapPaymentResult

interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(
        result: TapPaymentResult,
        productDetailsList: List<ProductDetails>?,
        unavailableProductIds: List<String>?
    )
}

interface PurchaseUpdatedListener {
    fun onPurchaseUpdated(result: TapPaymentResult, purchase: Purchase?)
}

interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: TapPaymentResult, purchaseList: List<Purchase>?)
}

interface FinishPurchaseResponseListener {
    fun onFinishPurchaseResponse(result: TapPaymentResult, purchase: Purchase?)
}
