package com.taptap.payment.iap.api.bean

/**
 * A purchase as the game sees it; purchaseState is 1 once paid.
 */
class Purchase(
    val accountId: String?,
    val billingRecordId: String,
    val purchaseState: Int,
    val itemId: String?,
    val quantity: Int,
    val oderToken: String?,
    val purchaseToken: String?,
    val purchaseTime: Long,
    val isAcknowledged: Boolean,
) {
    /**
     * The order id that finishPurchaseAsync takes.
     */
    val orderId: String get() = billingRecordId
}
