/*
 * Sends every payment network call through one process-wide delegate, which init must install
 * before any request. Each override passes its arguments unchanged to that delegate and returns
 * the delegate's Result without inspecting or wrapping it. Errors and timeouts therefore come
 * entirely from the installed implementation. The delegate is the only state, and every caller of
 * this object, IPayNetReqDefaultImpl included, shares it.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction

internal object PaymentNetProxy : IPaymentNetExternal {
    /**
     * Stays unset until init runs, and any call before that throws
     * UninitializedPropertyAccessException from the lateinit access.
     */
    private lateinit var paymentNetInstance: IPaymentNetExternal


    /**
     * Replaces any earlier delegate with no synchronization, so a call racing with init may reach
     * either instance.
     */
    internal fun init(paymentNetInstance: IPaymentNetExternal) {
        this.paymentNetInstance = paymentNetInstance
    }


    override suspend fun getProviderParams(): Result<ProviderParamsListBean> {
        return this.paymentNetInstance.getProviderParams()
    }

    override suspend fun getPaymentConfig(): Result<PaymentConfigBean> {
        return this.paymentNetInstance.getPaymentConfig()

    }

    override suspend fun queryPayInfo(bean: TapTapQueryInfoRequestBean): Result<QueryPayInfoResponseBean> {
        return this.paymentNetInstance.queryPayInfo(bean)

    }

    override suspend fun createTrade(bean: CreateTradeRequestBean): Result<CreateTradeResponseBean> {
        return this.paymentNetInstance.createTrade(bean)

    }

    /**
     * timeOut is passed through untouched, so its unit and how it is enforced are up to the
     * delegate.
     */
    override suspend fun confirmPaid(merchantId: String?, transactionId: String?, referenceOrderId: String?, timeOut: Long): Result<TapTapTransaction> {
        return this.paymentNetInstance.confirmPaid(merchantId, transactionId, referenceOrderId, timeOut)

    }

    override suspend fun cancel(merchantId: String?, transactionId: String?, referenceOrderId: String?): Result<TapTapTransaction> {
        return this.paymentNetInstance.cancel(merchantId, transactionId, referenceOrderId)

    }

    /**
     * Unlike the other order calls, this one takes non-null ids, and it backs INetReq.authorOrder.
     */
    override suspend fun authorize(transactionId: String, paramsNonce: String): Result<TapTapTransaction> {
        return this.paymentNetInstance.authorize(transactionId, paramsNonce)

    }

    override suspend fun refund(merchantId: String?, transactionId: String?, referenceOrderId: String?): Result<TapTapTransaction> {
        return this.paymentNetInstance.refund(merchantId, transactionId, referenceOrderId)

    }


}
