package com.taptap.payment.checkout.net.bean

/**
 * The body of /order/v2/create: the product and the game's account id.
 */
data class CreateOrderRequestBean(val item: String, val extra: String?)
