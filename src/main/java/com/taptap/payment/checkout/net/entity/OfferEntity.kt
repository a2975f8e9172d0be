package com.taptap.payment.checkout.net.entity

/**
 * The offer row; offer is a percentage, 15 shows as "15%".
 */
class OfferEntity(val offer: Int) : PaymentItem
