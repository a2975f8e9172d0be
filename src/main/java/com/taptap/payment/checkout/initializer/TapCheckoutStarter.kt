/*
 * Records checkout setup once: the first init stores a weak context reference, client id and
 * region, and later calls only log and return, leaving the stored values as they were.
 */
package com.taptap.payment.checkout.initializer

import android.content.Context
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapLogger
import java.lang.ref.WeakReference

object TapCheckoutStarter {

    const val TAG = "TapCheckoutInternal"

    @Volatile
    private var hasInited = false

    fun hasInited() = hasInited

    /**
     * Held weakly so this object does not keep the context alive; get() may return null once it is
     * collected.
     */
    var context = WeakReference<Context>(null)

    internal var clientId: String? = ""
    internal var region: RegionType = RegionType.GLOBAL

    fun init(context: Context, clientId: String, region: RegionType) {
        if (hasInited) {
            TapLogger.logd(TAG, "TapPaymentInternal has been inited")
            return
        }
        hasInited = true
        TapCheckoutStarter.context = WeakReference(context)
        this.clientId = clientId
        this.region = region
    }
}
