/*
 * Supplies, as a Function0 for lazy initialization, a TapHttp client whose logging follows
 * TapPaymentConfig.enableLog, with authorization enabled.
 */
package com.taptap.payment.iap.net

import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.sdk.kit.internal.http.TapHttp

internal object HttpClientFactory : Function0<TapHttp> {
    override fun invoke(): TapHttp {
        return TapHttp.newBuilder("TapPayment", "4.8.1")
            .setLogEnable(TapPaymentConfig.enableLog)
            .enableAuthorization()
            .build()
    }
}
