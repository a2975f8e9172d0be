/*
 * Turns a payment error code into a localized message using the context stored in
 * TapPaymentCoreStarter; the context argument is not used. Limit, risk and balance codes map to
 * their own strings, and any other code gets the generic failure string.
 */
package com.taptap.payment.core.exception

import android.content.Context
import com.taptap.payment.core.R
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.protocol.error.IPaymentErrorConvert

object GenericErrorConvert : IPaymentErrorConvert {
    override fun explain(context: Context?, error: String): String {
        val localizedContext = TapPaymentCoreStarter.currentContext

        val explain = localizedContext?.run {
            val resId = when (error) {
                "PAYMENT_COUNT_EXCEED_LIMIT", "USER_AMOUNT_EXCEED_LIMIT", "PAYMENT_AMOUNT_EXCEED_LIMIT" -> R.string.payment_error_account_transaction_limit_exceeded
                "USER_KYC_NOT_QUALIFIED", "USER_PAYMENT_VERIFICATION_FAILED", "RISK_REJECT", "USER_STATUS_ABNORMAL" -> R.string.payment_error_account_anomaly
                "USER_BALANCE_NOT_ENOUGH" -> R.string.payment_error_balance_is_insufficient
                else ->R.string.page_purchase_on_payment_failed
            }
            getString(resId)
        }
        // Only reached when no stored context is available, because every branch of the when
        // yields a resource id.
        return explain ?: error
    }

    override fun name(): String {
        return "generic"
    }
}
