/*
 * Holds process-wide IAP state that init sets once: a weak reference to the context and the
 * clientId. Repeated init calls are logged and ignored.
 */
package com.taptap.payment.iap.initializers

import android.content.Context

import com.taptap.payment.protocol.track.PaymentTrackManager
import com.taptap.sdk.kit.internal.TapLogger

import java.lang.ref.WeakReference

internal object TapIAPStarter {

    /**
     * Holds null until init, and may be cleared later because the reference is weak.
     */
    var context: WeakReference<Context?> = WeakReference(null)

    /**
     * Empty until init runs, and only init can change it.
     */
    var clientId: String = ""
        private set

    @Volatile
    private var hasInited: Boolean = false
    fun hasInited() = hasInited

    const val TAG = "TapIAPInternal"

    fun init(context: Context, clientId: String) {
        // Tracing happens before the guard, so repeat calls are traced too.
        PaymentTrackManager.traceBusiness(mapOf("action" to "init"))
        if (hasInited) {
            TapLogger.logd(TAG, "TapPaymentInternal has been inited")
            return
        }
        hasInited = true
        TapIAPStarter.context = WeakReference(context)
        TapIAPStarter.clientId = clientId
    }
}
