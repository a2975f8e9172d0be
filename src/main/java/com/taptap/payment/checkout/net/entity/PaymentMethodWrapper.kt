package com.taptap.payment.checkout.net.entity

import com.taptap.payment.protocol.bean.PaymentMethodBean

/**
 * A payment method row and whether it is the selected one. Rows compare by identity.
 */
class PaymentMethodWrapper(
    val paymentMethod: PaymentMethodBean,
    var selected: Boolean = false,
) : PaymentItem
