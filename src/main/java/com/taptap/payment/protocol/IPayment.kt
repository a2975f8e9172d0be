/*
 * The contract a payment provider implements as a ServiceManager service. It is registered with an
 * activity, may be prepared and given provider params, supplies trade-creation parameters and
 * processes a transaction, returning the outcome as a Result.
 */
package com.taptap.payment.protocol

import android.app.Activity

import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.sdk.servicemanager.ServiceManager

interface IPayment : ServiceManager.Service {

    fun register(activity: Activity)

    val provider: String

    /**
     * The default does nothing.
     */
    fun preparePayment(){}

    suspend fun getTradeCreationParams(): TradeCreationParams

    suspend fun processPayment(
        transaction: TapTapTransaction, params: ProcessPaymentParamsBean
    ): Result<TapTapTransaction>

    /**
     * The default ignores the params.
     */
    fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params) {}

}
