/*
 * Holds a one-slot result stream. The activity and its login callbacks push CheckoutResult values
 * with sendCheckoutResult, and the activity reads them through checkoutResultFlow.
 */
package com.taptap.payment.checkout.page

import androidx.lifecycle.ViewModel
import com.taptap.payment.checkout.impl.CheckoutResult
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class PaymentActivityViewModel : ViewModel() {

    /**
     * With one extra slot and DROP_OLDEST, tryEmit never suspends or fails. With no replay and no
     * collector, an emitted result is dropped.
     */
    private val _checkoutResultFlow = MutableSharedFlow<CheckoutResult>(
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
        extraBufferCapacity = 1
    )

    val checkoutResultFlow: SharedFlow<CheckoutResult> = _checkoutResultFlow

    var orientation: Int? = null

    fun sendCheckoutResult(paymentResult: CheckoutResult): Boolean {
        return _checkoutResultFlow.tryEmit(paymentResult)
    }
}
