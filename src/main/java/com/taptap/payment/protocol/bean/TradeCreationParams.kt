/*
 * Provider-supplied device data and return URL for creating a trade.
 */
package com.taptap.payment.protocol.bean

class TradeCreationParams(val deviceData: String?, val returnUrl: String?)
