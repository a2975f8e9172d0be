/*
 * One method carries both the outcome and the transaction, so the host app branches on result
 * inside a single callback.
 */
package com.taptap.payment.checkout.api

import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapTransaction

/**
 * Receives the outcome of [TapTapCheckOut.open]; transaction is set only when the payment succeeded.
 */
interface TapCheckResultCallback {
    fun onCheckResultUpdated(result: TapPaymentResult, transaction: TapTapTransaction?)
}
