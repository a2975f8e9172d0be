/*
 * Wraps a coroutine context as a closeable scope; init() publishes a shared IO scope, and close()
 * cancels every coroutine running in it.
 */
package com.taptap.payment.core.utils

import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class PaymentCoroutineScope(val context: CoroutineContext) : Closeable, CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = context

    override fun close() {
        coroutineContext.cancel()
    }

    companion object {
        fun init() {
            // SupervisorJob keeps one failed child from cancelling its siblings; calling init
            // again replaces the shared scope without cancelling the previous one.
            paymentScope = PaymentCoroutineScope(Dispatchers.IO + SupervisorJob())
        }
    }
}
