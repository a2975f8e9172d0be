/*
 * Builds the create-trade request body by copying the caller's pay info and the provider's device
 * data and return URL into flat fields; the pay info's activity and methodParams are left out.
 */
package com.taptap.payment.core.net.bean

import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.protocol.bean.TradeCreationParams

/**
 * The body of /checkout/v1/create, taken from the pay info and the provider's trade params.
 */
class CreateTradeRequestBean(payInfo: TapTapPayInfoBean, tradeCreationParams: TradeCreationParams) {
    val merchantId = payInfo.merchantId
    val referenceOrderId = payInfo.referenceOrderId
    /**
     * The business type is sent as type.
     */
    val type = payInfo.businessType
    val method = payInfo.method
    val methodType = payInfo.methodType
    val methodHash = payInfo.methodHash
    val price = payInfo.price
    val description = payInfo.description
    val extra = payInfo.extra
    val deviceData = tradeCreationParams.deviceData
    val paramsReturnUrl = tradeCreationParams.returnUrl
}
