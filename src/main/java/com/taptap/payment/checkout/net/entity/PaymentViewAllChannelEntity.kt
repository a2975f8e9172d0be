package com.taptap.payment.checkout.net.entity

/**
 * The "view all" row; tapping it replaces the row with hideChannels.
 */
class PaymentViewAllChannelEntity(val hideChannels: List<PaymentMethodWrapper>) : PaymentItem
