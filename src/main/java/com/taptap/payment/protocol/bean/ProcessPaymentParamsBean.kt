package com.taptap.payment.protocol.bean

import kotlinx.serialization.json.JsonElement

/**
 * What a provider gets to pay one transaction; providerParams is the server's raw "params".
 */
class ProcessPaymentParamsBean(
    val paymentMethod: String,
    val paymentMethodType: PaymentMethodBean.Type,
    val methodParams: Any?,
    val providerParams: JsonElement?,
)
