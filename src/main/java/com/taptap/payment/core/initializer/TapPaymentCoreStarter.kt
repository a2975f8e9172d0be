/*
 * Holds process-wide payment state that init sets once: a weak context, the client id, and the
 * startup of the coroutine scope, tracking and payment API, in that order. The package name,
 * device id, provider URIs and the lazily queried API level are all derived from that context. If
 * they are read before init, or after the context is collected, they give fallback values.
 */
package com.taptap.payment.core.initializer

import android.content.Context
import android.net.Uri
import android.os.Process
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.utils.PaymentCoroutineScope
import com.taptap.payment.protocol.track.PaymentTrackManager
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import java.lang.ref.WeakReference

object TapPaymentCoreStarter {
    const val TAG = "TapPaymentInternal"

    @Volatile
    private var hasInit = false

    var context = WeakReference<Context?>(null)

    private var clientId = ""

    private val TAP_SDK_CONFIG_PROVIDER_URI by lazy(LazyThreadSafetyMode.NONE) { Uri.parse("content://" + context.get()?.packageName + ".tap_config.provider") }

    /**
     * This is built on first access and then cached. If it is read before init, the package part
     * becomes "null" for the whole process.
     */
    internal val PAYMENT_PROVIDER_URI by lazy(LazyThreadSafetyMode.NONE) { Uri.parse("content://" + context.get()?.packageName + ".tap_payment.provider") }

    val currentContext get() = context.get()

    fun init(context: Context, clientId: String, paymentNetExternal: IPaymentNetExternal, openlog: ITapOpenlog?) {
        if (hasInit) {
            TapLogger.logd(TAG, "TapPaymentInternal has been inited")
            return
        }
        hasInit = true
        this.context = WeakReference(context)
        this.clientId = clientId
        PaymentCoroutineScope.init()
        PaymentTrackManager.init(openlog)
        TapTapPayment.init(context, paymentNetExternal)
    }

    // API level reported by the payment content provider, 0 when unavailable
    val api: Int by lazy {
        // Queries the api path of the payment provider once. Any 0 from a missing provider is then
        // cached for the process.
        val cursor = context.get()?.contentResolver?.query(
            PAYMENT_PROVIDER_URI.buildUpon().appendPath("api").build(),
            null,
            null,
            null,
            null
        )

        if (cursor == null) {
            TapLogger.loge(TAG, "api cursor is null")
            return@lazy 0
        }

        cursor.use {
            if (cursor.moveToFirst()) {
                // Only the first row's data column is read. A missing column or an empty cursor
                // yields 0.
                val index = cursor.getColumnIndex("data")
                if (index >= 0) {
                    return@use cursor.getInt(index)
                }
            } else {
                TapLogger.logd(TAG, "pid:" + Process.myPid() + ":Get api No Records Found")
            }
            0
        }
    }

    val packageName: String
        get() {
            return currentContext?.packageName ?: "unknown"
        }

    val deviceID: String
        get() {
            return context.get()?.let {
                return@let TapIdentifierUtil.getDeviceId(it)
            } ?: "unknown"
        }

    fun hasInit(): Boolean {
        return hasInit
    }
}
