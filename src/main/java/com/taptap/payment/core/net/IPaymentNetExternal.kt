/*
 * Declares the payment server calls the core makes, each a suspend function returning a Result:
 * config, trade creation, authorization, pay info, provider params, and confirming, cancelling or
 * refunding by merchant, transaction or reference order id. retry re-runs any one of them.
 */
package com.taptap.payment.core.net

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import java.io.IOException
import kotlinx.coroutines.delay

/**
 * The payment server as the core sees it.
 */
interface IPaymentNetExternal {
    suspend fun getPaymentConfig(): Result<PaymentConfigBean>

    suspend fun createTrade(createTradeRequestBean: CreateTradeRequestBean): Result<CreateTradeResponseBean>

    suspend fun authorize(transactionId: String, paramsNonce: String): Result<TapTapTransaction>

    suspend fun queryPayInfo(bean: TapTapQueryInfoRequestBean): Result<QueryPayInfoResponseBean>

    suspend fun getProviderParams(): Result<ProviderParamsListBean>

    suspend fun confirmPaid(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
        timeOut: Long = 10_000L
    ): Result<TapTapTransaction>

    suspend fun cancel(merchantId: String?, transactionId: String?, referenceOrderId: String?): Result<TapTapTransaction>

    suspend fun refund(merchantId: String?, transactionId: String?, referenceOrderId: String?): Result<TapTapTransaction>

    /**
     * Up to four attempts, stopping at the first success; waits 1 s, then 2 s, before the next attempt after an
     * IOException or a PaymentException with [code].
     */
    suspend fun <T> retry(code: ErrorCode, function: suspend () -> Result<T>): Result<T> {
        // Only the first waited failure waits 1 s; every later one waits 2 s.
        var delayTime = 1000L
        var result = function()
        // One call before the loop plus three inside makes four at most, and the loop returns at
        // the first success.
        repeat(3) {
            if (result.isSuccess) return result
            val e = result.exceptionOrNull()
            // Other failures are retried too, just without a wait.
            if (e is IOException || (e as? PaymentException)?.code == code) {
                delay(delayTime)
                delayTime = 2000L
            }
            // For example IOException, IOException, then success: the calls start near 0 s, 1 s
            // and 3 s.
            result = function()
        }
        // After four failures the fourth result is returned.
        return result
    }
}
