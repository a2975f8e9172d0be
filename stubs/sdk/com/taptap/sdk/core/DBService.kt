// Stand-in for the base SDK's purchase tracking service; this stand-in's implementation only logs.
package com.taptap.sdk.core

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.servicemanager.ServiceManager

interface DBService : ServiceManager.Service {
    fun trackPaymentPurchase(event: TapTapPurchasedEvent)
}

data class TapTapPurchasedEvent(
    val orderId: String,
    val productId: String,
    val amount: Double,
    val currency: String?,
    val paymentMethod: String,
    val properties: String?,
)

internal class LogDBService : DBService {
    override fun trackPaymentPurchase(event: TapTapPurchasedEvent) {
        TapLogger.logd("DBService", "purchase $event")
    }
}
