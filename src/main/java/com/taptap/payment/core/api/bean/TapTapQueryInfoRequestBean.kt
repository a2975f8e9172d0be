/*
 * Identifies the transaction to pay plus an optional method choice, whose fields may all be null.
 */
package com.taptap.payment.core.api.bean

import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TradeCreationParams

/**
 * Asks the server to pay an existing transaction; tradePaymentParams is filled by the provider.
 */
class TapTapQueryInfoRequestBean(
    val transactionId: String,
    val method: String?,
    val methodType: PaymentMethodBean.Type?,
    val methodHash: String?,
    val methodParams: Any?,
) {
    /**
     * Starts null and is set after construction.
     */
    var tradePaymentParams: TradeCreationParams? = null
}
