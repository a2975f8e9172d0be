/*
 * Both ways of setting the listener write the same global property. Each new checkout therefore
 * replaces the previous listener, and a result reaches only the newest one.
 */
package com.taptap.payment.checkout.impl

/**
 * Carries the result of PaymentActivity back to the TapTapCheckOut that opened it.
 */
interface TapCheckoutResultInternalCallback {
    fun onResult(checkoutResult: CheckoutResult)
}

/**
 * The callback of the checkout opened last. Its setter is renamed on the JVM, where it would clash
 * with [setTapCheckoutResultCallback].
 */
var tapCheckoutResultCallback: TapCheckoutResultInternalCallback? = null
    @JvmName("updateTapCheckoutResultCallback") set

fun setTapCheckoutResultCallback(callback: TapCheckoutResultInternalCallback) {
    tapCheckoutResultCallback = callback
}
