/*
 * Hands a payment off to a browser or another app and reports the outcome through
 * genericResultCallback. On the first onResume, processPayment opens the "url" extra with an
 * ACTION_VIEW intent and removes that extra. When the app later returns to the foreground, the
 * lifecycle callback reruns processPayment after a one-second delay. That second pass either
 * reports success directly or, when needAuthCode is set, checks the return link from onNewIntent
 * against GenericPayment.RESULT_URL, reads the auth code and confirms it with
 * PaymentNetProxy.authorize. Each result path ends in returnResult, and onDestroy releases the
 * coroutine scope and the lifecycle registration.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.taptap.payment.core.R
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GenericActivity : Activity() {
    private var orderId: String? = null
    private var method: String? = null
    private var needAuthCode: Boolean = false
    /**
     * Name of the return-link query parameter that holds the auth code. onCreate replaces it with
     * the "genericAuthKey" extra when that extra is present.
     */
    private var authKey = "authCode"

    // 开启一个超级任务，在Activity销毁时自动取消全部协程
    private val job = SupervisorJob()

    // 创建一个主线程的协程作用域
    private val scope = CoroutineScope(Dispatchers.Main + this.job)

    /**
     * Set after the first onResume, so later resumes, such as coming back from the opened link,
     * leave processing to the foreground callback.
     */
    private var singletonFlag: Boolean= false

    /**
     * Pending delayed check from the latest onForeground, kept so that a newer foreground event
     * can cancel it.
     */
    private var foregroundCheck: Job? = null

    private val lifecycleCallbacks = object : TapActivityLifecycleCallbacks {
        override fun onBackground(context: Context) {
            super.onBackground(context)
            // Clearing the flag makes any pending delayed check skip processPayment.
            shouldExecuteForeground.set(false)
        }
        override fun onForeground(context: Context) {
            super.onForeground(context)
            // 等待一段时间后，再验证后续流程
            shouldExecuteForeground.set(true)
            // Waits 1 s before handling the return. If onBackground fires during that wait, the
            // flag is cleared and this check is skipped; a newer foreground replaces it.
            foregroundCheck?.cancel()
            foregroundCheck = scope.launch {
                delay(1000L)
                if (shouldExecuteForeground.get()) {
                    processPayment()
                }
            }
        }
    }

    /**
     * Gate read by the delayed foreground check. It is true from onForeground until an
     * onBackground arrives.
     */
    internal val shouldExecuteForeground = AtomicBoolean(true)

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        orderId = savedInstanceState.getString(KEY_ORDER)
        method = savedInstanceState.getString(KEY_METHOD)
        needAuthCode = savedInstanceState.getBoolean(KEY_NEED_AUTH_CODE)
    }


    /**
     * Passes the error, or null for success, to genericResultCallback if one is set, then finishes
     * the activity. Every caller returns right after this call.
     */
    internal fun returnResult(exception: Throwable?) {
        genericResultCallback?.onResult(exception)
        finish()
    }

    /**
     * Wraps the base context with TapLocalizeUtil, so resources such as the failure messages
     * resolve through the wrapped context.
     */
    public override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 注册生命周期监听
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        // Recreated after the process ended: the link was opened already, so the return is handled.
        if (savedInstanceState != null) intent?.removeExtra("url")
        intent?.extras?.getString(KEY_ORDER)?.let {
            orderId = it
        }
        intent?.extras?.getString(KEY_METHOD)?.let {
            method = it
        }
        // getBoolean yields null when the intent or its extras are missing, so needAuthCode keeps
        // its restored or default value.
        intent?.extras?.getBoolean(KEY_NEED_AUTH_CODE, false).let {
            if (it != null) {
                needAuthCode = it
            }
        }
        // 自动扣款默认获取的键值
        intent?.extras?.getString("genericAuthKey", "authCode")?.let {
            authKey = it
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job stops a pending foreground check and an unfinished authorize call
        // before they can reach returnResult.
        job.cancel()
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    /**
     * Storing the new intent lets processAutoDebitAdd read the return link from intent.data when
     * this activity is relaunched with it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // 只在首次 onResume 时处理支付
        if (singletonFlag) {
            return
        }
        processPayment()
        singletonFlag = true
    }


    private fun processAutoDebitAdd() {
        // Expected return link. intent.data must match its scheme, host and path, while the query
        // may differ.
        val uri = Uri.parse(GenericPayment.RESULT_URL)
        if (intent?.data == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "return_data_is_null",
                "Intent data is null"
            )
            returnResult(PaymentException(
                code = ErrorCode.PAYMENT_FAILED,
                message = "Intent data is null"
            ))
            return
        }
        if (intent?.data == null || intent.data?.scheme != uri.scheme || intent.data?.host != uri.host ||
                intent.data?.path != uri.path) {

            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "return_data_is_un_law_full",
                "return_data_is_un_law_full"
            )
            returnResult(PaymentException(
                code = ErrorCode.PAYMENT_FAILED,
                message = getString(R.string.page_purchase_on_payment_failed)
            ))
            return
        }
        // With the default key, a return link ending in ?authCode=abc yields "abc". A missing
        // parameter gives null and fails the payment.
        val authCode = intent.data?.getQueryParameter(authKey)
        if (authCode == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "return_data_auth_code_is_null",
                "return_data_auth_code_is_null"
            )
            returnResult(PaymentException(
                code = ErrorCode.PAYMENT_FAILED,
                message = getString(R.string.page_purchase_on_payment_failed)
            ))
            return
        }
        // 通过协程发起授权请求
        scope.launch {
            TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
            // authorize returns a Result. A failure passes its exception to the callback, and a
            // success reports null. orderId is already known to be non-null because processPayment
            // checks it first.
            val transaction = PaymentNetProxy.authorize(orderId ?: "", authCode)

            transaction.onFailure {
                TapPaymentTechnologyTrack.PaymentDuration.endType("confirm_error", it.message ?: "")
                withContext(Dispatchers.Main) {
                    returnResult(it)
                }
            }
            if (transaction.isSuccess) {
                withContext(Dispatchers.Main) {
                    returnResult(null)
                }
            }
        }
    }


    /**
     * Plain checkout makes no server call here: it records the request time and reports success.
     */
    private fun processCheckOut() {
        scope.launch {
            TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
            withContext(Dispatchers.Main) {
                returnResult(null)
            }
        }
    }


    companion object {
        private const val KEY_ORDER = "order"
        private const val KEY_METHOD = "method"
        private const val KEY_NEED_AUTH_CODE = "needAuthCode"
    }

    /**
     * Called from the first onResume and from each delayed foreground check. With a "url" extra it
     * only opens the link; otherwise it needs orderId and then branches on needAuthCode.
     */
    internal fun processPayment() {
       //进入主动拉起三方app之前判断是否需要有返回的流程
        val url = intent?.extras?.getString("url")
        if (url != null) {
            // 记录打开链接的时间
            TapPaymentTechnologyTrack.PaymentDuration.openUrlTime()
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            startActivity(intent)
            // Removing the extra makes the next call take the result branch instead of reopening
            // the link.
            getIntent().removeExtra("url")
            return
        } else if (orderId == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType(
                "payment_activity_intent_data_null",
                "orderId is null"
            )
            returnResult(
                PaymentException(
                    code = ErrorCode.PAYMENT_FAILED,
                    message = getString(R.string.page_purchase_on_payment_failed)
                )
            )
            return
        }
        if (needAuthCode) {
            // 处理自动扣款登录验证
            processAutoDebitAdd()
        } else {
            // 处理普通的check out
            processCheckOut()
        }
        // Recorded as soon as dispatch starts, so the authorize call in the auth branch may still
        // be running.
        TapPaymentTechnologyTrack.PaymentDuration.returnUrlTime()
    }

    /**
     * Only orderId, method and needAuthCode are saved. authKey is read again from the intent in
     * onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_ORDER, orderId)
        outState.putString(KEY_METHOD, method)
        outState.putBoolean(KEY_NEED_AUTH_CODE, needAuthCode)
        super.onSaveInstanceState(outState)
    }
}
