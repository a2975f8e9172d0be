/*
 * A single module-wide callback slot: each set replaces the previous callback, and Java sees the
 * setter under the property's own name.
 */
package com.taptap.payment.core.payments

/**
 * GenericActivity reports through this to the GenericPayment waiting for it; null is success.
 */
internal interface GenericResultInternalCallback {
    fun onResult(e: Throwable?)
}

internal var genericResultCallback: GenericResultInternalCallback? = null
    @JvmName("genericResultCallback") set

internal fun setGenericResultCallback(callback: GenericResultInternalCallback) {
    genericResultCallback = callback
}
