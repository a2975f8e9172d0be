/*
 * Public entry point of the payment core. init sets up PaymentNetProxy and then PaymentManager.
 * pay starts a coroutine that refreshes the config before paying. cancelTransaction and
 * confirmTransaction forward to PaymentNetProxy and turn its Result into Result<Boolean>.
 */
package com.taptap.payment.core.api

import android.app.Activity
import android.content.Context

import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.core.utils.paymentScope
import com.taptap.payment.protocol.IPayment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TapTapPayment {
    /**
     * Internal, so only this module can call it. It wires in the network implementation that
     * cancelTransaction and confirmTransaction depend on.
     */
    internal fun init(
        context: Context,
        paymentNetInstance: IPaymentNetExternal,
    ) {
        PaymentNetProxy.init(paymentNetInstance)
        PaymentManager.init(context)
    }

    /**
     * 注册支付方式
     */
    fun registerPayment(payment: IPayment) {
        PaymentManager.registerPayment(payment)
    }

    /**
     * 检查支付方式是否受支持
     */
    fun isPaymentMethodSupported(method: String): Boolean {
        return PaymentManager.isPaymentMethodSupported(method)
    }

    fun pay(
        activity: Activity,
        queryInfoRequestBean: TapTapQueryInfoRequestBean,
        listener: TapTapPaymentListener,
    ) {
        // Returns at once. The outcome reaches the caller only through the listener. Work runs on
        // the main dispatcher inside paymentScope.
        paymentScope.launch(Dispatchers.Main) {
            // Runs before PaymentManager.pay in the same coroutine, so the payment uses the
            // refreshed config.
            PaymentManager.refreshConfig()
            PaymentManager.pay(
                activity,
                queryInfoRequestBean,
                listener
            )
        }
    }

    //取消/关闭订单
    suspend fun cancelTransaction(
        referenceOrderId: String?,
        tradeNo: String?,
        clientSecret: String?,
    ): Result<Boolean> {
        val result =
            PaymentNetProxy.cancel(
                referenceOrderId,
                tradeNo,
                clientSecret
            )
        // The proxy's success value is ignored. Only whether the call succeeded matters.
        var err:Throwable?=null
        var boolean = false
        if(result.isFailure){
            // A failed Result always carries an exception, so err is non-null here and the failure
            // is passed on.
            err = result.exceptionOrNull()
        }else{
            boolean = true
        }
        if(err!=null){
            return Result.failure(err)
        }else{
            // Success is always true. This method never returns Result.success(false).
            return Result.success(boolean)
        }

    }

    //确认订单
    suspend fun confirmTransaction(
        referenceOrderId: String?,
        tradeNo: String?,
        clientSecret: String?,
    ): Result<Boolean>{

        // Same mapping as cancelTransaction: failure passes the proxy's exception on, and success
        // becomes true.
        val result =
            PaymentNetProxy.confirmPaid(
                referenceOrderId,
                tradeNo,
                clientSecret
            )
        var err:Throwable?=null
        var boolean = false
        if(result.isFailure){
            err = result.exceptionOrNull()
        }else{
            boolean = true
        }
        if(err!=null){
            return Result.failure(err)
        }else{
            return Result.success(boolean)
        }
    }

}
