/*
 * Card capability as a ServiceManager service: an optional new-card widget and a test of whether a
 * method string belongs to it.
 */
package com.taptap.payment.protocol

import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Served only when a card module is present; this build binds none.
 */
interface IStripeCapacity : ServiceManager.Service {

    val newCreditCardWidget: INewCreditCardWidget?

    fun isStripePaymentMethod(method: String?): Boolean
}
