/*
 * Receives one payment's stages: created, processing, success or failure; only failure may arrive
 * without a transaction, so its transaction parameter is nullable.
 */
package com.taptap.payment.core.api

import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.PaymentException

/**
 * Progress of one payment, called on the main thread.
 */
interface TapTapPaymentListener {
    fun onCreated(transaction: TapTapTransaction)

    fun onProcess(transaction: TapTapTransaction)

    fun onSuccess(transaction: TapTapTransaction)

    fun onFailure(transaction: TapTapTransaction?, e: PaymentException)
}
