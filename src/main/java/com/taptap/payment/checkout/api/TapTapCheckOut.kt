/*
 * Launches the checkout page and sends its outcome back to the caller's listener. A Builder first
 * checks that checkout has been initialized and that params and an image engine were both
 * supplied. If any check fails, it logs the error and returns null. open passes the image engine
 * to ImageEngineManager and registers an internal result callback. It then records payment-start
 * tracking and starts PaymentActivity with the params as an intent extra. When a result arrives,
 * the callback releases the image engine, ends the tracked session and turns the internal result
 * into a TapPaymentResult for the listener.
 */
package com.taptap.payment.checkout.api

import android.app.Activity
import android.content.Intent
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.impl.ImageEngineManager
import com.taptap.payment.checkout.impl.TapCheckoutResultInternalCallback
import com.taptap.payment.checkout.impl.setTapCheckoutResultCallback
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TapTapCheckOut private constructor(
    private var checkOutParams: TapTapCheckOutParams,
    private var imageEngine: TapImageEngine
) {

    class Builder {
        private var checkOutParams: TapTapCheckOutParams? = null
        private var imageEngine: TapImageEngine? = null

        fun params(checkOutParams: TapTapCheckOutParams) = this.apply {
            this.checkOutParams = checkOutParams
        }

        fun imageEngine(imageEngine: TapImageEngine) = this.apply {
            this.imageEngine = imageEngine
        }

        /**
         * The checks run in a fixed order, so a missing initialization is reported even when
         * params or the engine are also absent. The exception is only logged and never thrown, so
         * callers must handle a null return.
         */
        fun build(): TapTapCheckOut? {
            val errorMsg: String
            val exception: RuntimeException
            if (!TapCheckoutStarter.hasInited()) {
                errorMsg = "TapTapCheckOut not init"
                exception = TapSdkNotInitializedException(errorMsg)
            } else if (checkOutParams == null) {
                errorMsg = "checkOutParams is null"
                exception = IllegalArgumentException(errorMsg)
            } else if (imageEngine == null) {
                errorMsg = "imageEngine is null"
                exception = IllegalArgumentException(errorMsg)
            } else {
                return TapTapCheckOut(checkOutParams!!, imageEngine!!)
            }
            TapLogger.loge(TAG, errorMsg, exception)
            return null
        }
    }

    /**
     * 调起TapTap支付页面
     * @param activity [Activity] 调起支付页面的Activity
     * @param listener [TapCheckResultCallback] 支付结果的回调
     */
    fun open(activity: Activity, listener: TapCheckResultCallback) {
        // 设置图片加载引擎
        ImageEngineManager.setImageEngine(imageEngine)
        // 设置支付内部回调
        val checkoutResultCallback = object : TapCheckoutResultInternalCallback {
            override fun onResult(checkoutResult: CheckoutResult) {
                // The engine is released before the outcome is examined, so it is torn down for
                // every result type.
                ImageEngineManager.destroy()
                // Only Succeed forwards a transaction to the listener. Cancel and Failed pass null
                // as the second argument.
                when (checkoutResult) {
                    is CheckoutResult.Cancel -> {
                        CheckOutTechnologyTrack.SessionDuration.sessionEndTime(
                            TapPaymentResponseCode.USER_CANCELED.name,
                            "User canceled"
                        )
                        listener.onCheckResultUpdated(
                            TapPaymentResult(
                                TapPaymentResponseCode.USER_CANCELED
                            ), null
                        )
                    }

                    is CheckoutResult.Succeed -> {
                        CheckOutTechnologyTrack.SessionDuration.sessionEndTime(
                            TapPaymentResponseCode.OK.name, "success"
                        )
                        listener.onCheckResultUpdated(
                            TapPaymentResult(
                                TapPaymentResponseCode.OK
                            ), checkoutResult.tapTapTransaction
                        )
                    }

                    is CheckoutResult.Failed -> {
                        // The page's response code is kept as-is, and the debug message goes both
                        // to the session-end event, prefixed with "error: ", and to the listener's
                        // result.
                        CheckOutTechnologyTrack.SessionDuration.sessionEndTime(
                            checkoutResult.tapPaymentResponseCode.name,
                            "error: ${checkoutResult.debugMessage}"
                        )
                        listener.onCheckResultUpdated(
                            TapPaymentResult(
                                checkoutResult.tapPaymentResponseCode,
                                checkoutResult.debugMessage
                            ), null
                        )
                    }
                }
            }
        }
        // The callback and both start events are set up before the activity is launched, so they
        // are already in place when the page starts.
        setTapCheckoutResultCallback(checkoutResultCallback)
        CheckOutBusinessTrack.paymentStart(
            referenceOrderId = checkOutParams.referenceOrderId,
            paymentBusinessType = checkOutParams.businessType
        )
        CheckOutTechnologyTrack.paymentStart(
            referenceOrderId = checkOutParams.referenceOrderId,
            paymentBusinessType = checkOutParams.businessType
        )
        val intent = Intent(activity, PaymentActivity::class.java).apply {
            // The params travel as a Parcelable under the key checkout_params and are serialized
            // by TapTapCheckOutParams.writeToParcel.
            putExtra("checkout_params", checkOutParams)
        }
        // startActivity is dispatched to the main thread through a coroutine, so the page may
        // start only after open has returned.
        GlobalScope.launch(Dispatchers.Main) {
            activity.startActivity(intent)
        }
    }

    companion object {
        private const val TAG = "TapTapCheckOut"
    }

}
