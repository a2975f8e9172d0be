/*
 * Exception that keeps an ErrorCode beside its message so it can be turned into a
 * TapPaymentResult.
 */
package com.taptap.payment.protocol.error

import com.taptap.payment.protocol.bean.TapPaymentResult

class PaymentException(val code: ErrorCode, message: String) : Exception(message) {

    /**
     * Takes only the throwable's message, or an empty string when it has none.
     */
    constructor(code: ErrorCode, error: Throwable) : this(code, error.message ?: "")

    fun to(): TapPaymentResult {
        return TapPaymentResult(code.to(), message)
    }

    override fun toString(): String {
        return "PaymentException(code=$code, message=$message)"
    }
}
