/*
 * A single top-level slot holds the listener for the pending payment, and assigning it replaces
 * any earlier one.
 */
package com.taptap.payment.alipaycn

/**
 * The Alipay activities report through this to the AlipayCNPayment waiting for it; null is success.
 */
internal interface AlipayCNResultInternalCallback {
    fun onResult(result: Throwable?)
}

internal var alipayCNResultCallback: AlipayCNResultInternalCallback? = null
