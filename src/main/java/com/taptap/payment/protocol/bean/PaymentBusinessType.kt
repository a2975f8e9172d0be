/*
 * Business kind of a payment, sent as the create-trade type.
 */
package com.taptap.payment.protocol.bean

enum class PaymentBusinessType {
    DEFAULT,
    IAP
}
