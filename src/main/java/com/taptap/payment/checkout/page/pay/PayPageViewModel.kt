/*
 * Drives a checkout page's payment: pay() starts a payment through TapTapPayment, and confirm()
 * checks a transaction through ConfirmPaymentManager. Each outcome is first written to
 * savePurchaseStatus and then emitted on purchaseStateChangeEvent, so the field always holds the
 * last state even when an emission reaches no collector. pay() does nothing unless the status is
 * still Init. A separate countdown sets delayFinish after a chosen delay.
 */
package com.taptap.payment.checkout.page.pay

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.ConfirmPaymentManager
import com.taptap.payment.checkout.net.entity.PurchaseStatusEnum
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.OtherException
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PayPageViewModel(val checkOutParams: TapTapCheckOutParams?) : ViewModel() {

    /**
     * create returns a PayPageViewModel whatever modelClass is asked for, so the unchecked cast
     * holds only when that class is requested.
     */
    class Factory(private val checkOutParams: TapTapCheckOutParams?) :
        ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PayPageViewModel(checkOutParams) as T
        }
    }


    private val confirmPaymentManager = ConfirmPaymentManager()


    /**
     * pay() reads this field to reject repeat starts. Every handler overwrites it before emitting,
     * so a late observer can read the current state here.
     */
    var savePurchaseStatus: PurchaseStatusEnum = PurchaseStatusEnum.Init

    /**
     * 购买状态通过此Flow的值进行变更
     * */
    var purchaseStateChangeEvent = MutableSharedFlow<PurchaseStatusEnum>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Set to true when a startCountDown delay ends; nothing in this class sets it back to false.
     */
    var delayFinish = MutableStateFlow(false)


    fun startCountDown(timeMillis: Long) {
        // Each call starts its own timer, so with several calls the flag turns true after the
        // shortest delay. viewModelScope cancels any pending timer when the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            delay(timeMillis)
            delayFinish.value = true
        }
    }

    private fun handelFailedStatus(
        error: Throwable,
        bean: PaymentMethodBean?
    ) {
        // Errors that are not PaymentException, such as a failed confirm request, become
        // NETWORK_ERROR. They keep their message, or an empty one if it was null.
        val exception = if (error is PaymentException) {
            error
        } else {
            OtherException(ErrorCode.NETWORK_ERROR, error.message ?: "")
        }
        savePurchaseStatus = PurchaseStatusEnum.PurchaseError(exception, bean)
        // With replay 0 the event is lost if nothing is collecting. With one extra buffer slot and
        // DROP_OLDEST, tryEmit never fails, and a slow collector sees only the newest status.
        purchaseStateChangeEvent.tryEmit(savePurchaseStatus)
    }

    internal fun handelSucceedStatus(
        transaction: TapTapTransaction,
        bean: PaymentMethodBean
    ) {
        savePurchaseStatus = PurchaseStatusEnum.PurchaseSucceed(transaction, bean)
        purchaseStateChangeEvent.tryEmit(savePurchaseStatus)
    }


    /**
     * 验证确认支付
     *
     * @param context Context
     * @param tapTransaction 支付交易
     * @param paymentMethod 支付方式 确认支付需要参数
     */
    fun confirm(
        context: Context,
        tapTransaction: TapTapTransaction?,
        paymentMethod: PaymentMethodBean,
    ) {
        // A null transaction ends as PurchaseError at once, without calling confirmPaid.
        if (tapTransaction == null) {
            handelFailedStatus(
                PaymentException(ErrorCode.PAYMENT_FAILED, "Transaction is empty"),
                paymentMethod
            )
            return
        }
        viewModelScope.launch {
            confirmPaymentManager.confirmPaid(
                context,
                ConfirmPaymentManager.Params(
                    tapTransaction.referenceOrderId,
                    paymentMethod,
                    tapTransaction.transactionId,
                    checkOutParams?.merchantId
                )
            ).run {
                // confirmPaid yields a Result. A failure and a success of false both end in
                // PurchaseError; only true leads to PurchaseSucceed.
                onFailure {
                    handelFailedStatus(it, paymentMethod)
                }
                onSuccess {
                    if (it) {
                        handelSucceedStatus(tapTransaction, paymentMethod)
                    } else {
                        handelFailedStatus(
                            PaymentException(ErrorCode.PAYMENT_FAILED, "Confirm payment failed"),
                            paymentMethod
                        )
                    }
                }
            }
        }
    }

    fun pay(
        activity: Activity,
        bean: PaymentMethodBean?,
    ) {
        // Processing, Succeed, Error and Confirming all make this call a no-op, so one payment can
        // be started at most once while the status stays non-Init.
        if (savePurchaseStatus !is PurchaseStatusEnum.Init) {
            return
        }
        if (bean == null || TextUtils.isEmpty(bean.method)) {
            savePurchaseStatus = PurchaseStatusEnum.PurchaseError(
                PaymentException(ErrorCode.PAYMENT_FAILED, "Payment method is empty"),
                bean
            )
            purchaseStateChangeEvent.tryEmit(savePurchaseStatus)
            return
        }
        // The status is set before the coroutine is launched, so a second call made before the
        // launch runs is already rejected.
        savePurchaseStatus = PurchaseStatusEnum.PurchaseProcessing
        viewModelScope.launch(Dispatchers.Main) {
            CheckOutTechnologyTrack.SessionDuration.setMethod(bean.method)
            CheckOutTechnologyTrack.SessionDuration.setProvider(bean.provider ?: "")
            purchaseStateChangeEvent.tryEmit(PurchaseStatusEnum.PurchaseProcessing)
            val payListener = object : TapTapPaymentListener {
                override fun onCreated(transaction: TapTapTransaction) {
                    TapLogger.logd("PayPageViewModel", "onCreated: $transaction")
                }

                // Only PAYMENT_CANCEL is reported as an error. Every other failure code becomes
                // PurchaseConfirming, which carries the possibly null transaction so that
                // collectors can confirm the result.
                override fun onFailure(transaction: TapTapTransaction?, e: PaymentException) {
                    savePurchaseStatus = when (e.code) {
                        ErrorCode.PAYMENT_CANCEL -> {
                            PurchaseStatusEnum.PurchaseError(e, bean)
                        }

                        else -> {
                            PurchaseStatusEnum.PurchaseConfirming(transaction, bean)
                        }
                    }
                    purchaseStateChangeEvent.tryEmit(savePurchaseStatus)
                }

                override fun onProcess(transaction: TapTapTransaction) {
                    TapLogger.logd("PayPageViewModel", "onProcess: $transaction")
                }

                override fun onSuccess(transaction: TapTapTransaction) {
                    handelSucceedStatus(transaction, bean)
                }
            }
            // If there are no checkout params, the request carries an empty transactionId.
            TapTapPayment.pay(
                activity,
                TapTapQueryInfoRequestBean(
                    checkOutParams?.transactionId ?: "",
                    bean.method,
                    bean.type,
                    bean.methodHash,
                    bean.stripeNewCardParams
                ),
                payListener
            )
        }


    }
}
