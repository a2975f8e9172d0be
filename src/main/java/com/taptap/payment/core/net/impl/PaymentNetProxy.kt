package com.taptap.payment.core.net.impl

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction

/**
 * Every call forwards its arguments unchanged to the instance passed to init and returns that
 * instance's Result as is.
 */
internal object PaymentNetProxy : IPaymentNetExternal {
    /**
     * Calling any method before init throws UninitializedPropertyAccessException, because this
     * property is lateinit.
     */
    private lateinit var paymentNetInstance: IPaymentNetExternal


    /**
     * A later call replaces the instance for all subsequent calls, including from
     * IPayNetReqDefaultImpl.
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

    override suspend fun confirmPaid(orderId: String?, paid: String?, opId: String?, nonce: Long): Result<TapTapTransaction> {
        return this.paymentNetInstance.confirmPaid(orderId, paid, opId, nonce)

    }

    override suspend fun cancel(orderId: String?, ThirdPUserId: String?, ThirdProvider: String?): Result<TapTapTransaction> {
        return this.paymentNetInstance.cancel(orderId, ThirdPUserId, ThirdProvider)

    }

    override suspend fun authorize(orderId: String, token: String): Result<TapTapTransaction> {
        return this.paymentNetInstance.authorize(orderId, token)

    }

    override suspend fun refund(orderId: String?, ThirdProvider: String?, receiptData: String?): Result<TapTapTransaction> {
        return this.paymentNetInstance.refund(orderId, ThirdProvider, receiptData)

    }


}
