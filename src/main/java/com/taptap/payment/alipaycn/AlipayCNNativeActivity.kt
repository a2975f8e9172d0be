/*
 * Runs one Alipay payment for the order string from the launching intent, reports the outcome
 * through alipayCNResultCallback, then finishes. onCreate registers a foreground listener, reads
 * the order and calls pay, which runs PayTask.payV2 off the main thread and turns its resultStatus
 * into null or a PaymentException. shouldExecuteForeground links the two paths: it is cleared once
 * payV2 returns or throws. If the app comes back to the foreground and 1.5 s pass with the flag
 * still set, a null result is reported.
 */
package com.taptap.payment.alipaycn

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.alipay.sdk.app.PayTask
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.ServiceManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlipayCNNativeActivity : Activity() {

    companion object {
        private const val TAG = "AlipayCNNativeActivityLog"
        const val EXTRA_APP_PAY_ORDER_INFO = "order_app_pay_order_info"
    }

    /**
     * Looked up from ServiceManager on first access, so the lookup only happens when a tracking
     * call is first made.
     */
    private val techTrack: ITapPayTechTrack? by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java) as ITapPayTechTrack
    }

    /**
     * Starts true and is set false when payV2 returns or throws; foreground timers report only
     * while it is still true.
     */
    private val shouldExecuteForeground = AtomicBoolean(true)

    /**
     * Cancelled in onDestroy, which drops any pending foreground timer.
     */
    private val callbackScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Main dispatcher, so result mapping, the callback and finish run on the main thread.
     */
    private val payScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Empty when the intent has no order extra; payV2 still receives it.
     */
    private var orderInfoStr = ""

    private val lifecycleCallbacks = object : TapActivityLifecycleCallbacks {
        override fun onForeground(context: Context) {
            super.onForeground(context)
            // Each return to the foreground starts its own timer, so several can be pending at
            // once.
            callbackScope.launch {
                // 回到前台后等待 1.5s，若仍未收到支付结果则直接结束
                delay(1500)
                if (shouldExecuteForeground.get()) {
                    returnResult(null)
                }
            }
        }
    }

    /**
     * Null means success or an unresolved foreground timeout; otherwise a PaymentException is
     * passed.
     */
    private fun returnResult(throwable: Throwable?) {
        alipayCNResultCallback?.onResult(throwable)
        finish()
    }

    private fun paramsPayResult(code: String?, memo: String?) {
        TapLogger.logd(TAG, "alipaycn result code: $code, msg:$memo")

        // Codes 9000, 8000 and 6004 all count as success, 6001 is cancel and 6002 is network
        // error. Any other code, including null, is a generic failure that prefers memo as its
        // message: code "4000" with a null memo gives PAYMENT_FAILED with the localized failure
        // string.
        val errorThrowable = when (code) {
            "9000", "8000", "6004" -> {
                null
            }
            "6001" -> {
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_cancel", memo ?: "")
                PaymentException(
                    ErrorCode.PAYMENT_CANCEL,
                    getString(R.string.page_purchase_on_payment_canceled)
                )
            }
            "6002" -> {
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_failed", memo ?: "")
                PaymentException(
                    ErrorCode.NETWORK_ERROR,
                    getString(R.string.page_purchase_on_network_error)
                )
            }
            else -> {
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_failed", memo ?: "")
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    memo ?: getString(R.string.page_purchase_on_payment_failed)
                )
            }
        }
        returnResult(errorThrowable)
    }

    private fun pay() {
        val alipay = PayTask(this)
        techTrack?.setPaymentDurationOpenUrlTime()
        payScope.launch {
            // Catches exceptions from payV2 so the failure branch still reports and finishes.
            runCatching {
                withContext(Dispatchers.IO) {
                    // payV2 blocks until the Alipay flow ends, hence the IO dispatcher.
                    alipay.payV2(orderInfoStr, true)
                }
            }.onSuccess {
                // Cleared before the result is handled so a later foreground timer does not report
                // a second time.
                shouldExecuteForeground.set(false)
                techTrack?.setPaymentDurationReturnUrlTime()
                paramsPayResult(it["resultStatus"], it["memo"])
            }.onFailure {
                shouldExecuteForeground.set(false)
                techTrack?.setPaymentDurationReturnUrlTime()
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_throw_error", it.message ?: "")
                returnResult(
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        it.message ?: getString(R.string.page_purchase_on_payment_failed)
                    )
                )
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapped so the getString calls for error messages resolve through TapLocalizeUtil's
        // context.
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before pay starts so the return to the foreground after leaving for Alipay is
        // seen.
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        orderInfoStr = intent.getStringExtra(EXTRA_APP_PAY_ORDER_INFO) ?: ""
        pay()
    }

    override fun onDestroy() {
        super.onDestroy()
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        callbackScope.cancel()
    }
}
