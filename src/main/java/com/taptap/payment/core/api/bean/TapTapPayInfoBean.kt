/*
 * Holds one payment request as the caller builds it, from the launching activity to the price;
 * CreateTradeRequestBean copies every field except activity and methodParams into the create-trade
 * body.
 */
package com.taptap.payment.core.api.bean

import android.app.Activity
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapPriceBean

class TapTapPayInfoBean(
    val activity: Activity,
    val merchantId: String?,
    val referenceOrderId: String,
    val businessType: PaymentBusinessType,
    val method: String,
    val methodType: PaymentMethodBean.Type,
    val methodHash: String?,
    val methodParams: Any?,
    val price: TapTapPriceBean,
    val description: String?,
    val extra: String?,
)
