package com.taptap.payment.checkout.net.entity

/**
 * One row of the checkout list; PaymentMethodAdapter picks the row layout by subtype.
 */
interface PaymentItem
