/*
 * Decodes the checkout reply with kotlinx.serialization, where each absent key takes its
 * constructor default. An empty object therefore still yields a bean with an empty region, an
 * empty product, no methods and no offer. PaymentCheckOutResponseConvert reads it once to build
 * the list rows: product, offer, then methods split by visibleMethodCount, whose default of 0
 * lists every method.
 */
package com.taptap.payment.checkout.net.bean

import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.RegionBean
import com.taptap.payment.protocol.bean.TapTapPriceBean
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The data of the reply to POST /checkout/v1/payments. Every field may be left out but a method's
 * "method".
 *
 * ```
 * {
 *   "region": {"id": "US", "name": "United States"},
 *   "product": {
 *     "name": "60 Gems",
 *     "summary": "Legion",
 *     "app_icon": "https://img.example/legion.png",
 *     "price": {"amount": 9900, "currency": "USD", "format_price": "$0.99"}
 *   },
 *   "methods": [
 *     {"method": "alipay_cn", "provider": "alipay", "type": "CHECKOUT_PAYMENT", "text": "Alipay",
 *      "icon": "https://img.example/alipay.png", "activated": true, "method_hash": "h1",
 *      "price": {"amount": 9900, "currency": "USD", "format_price": "$0.99"}},
 *     {"method": "card", "provider": "generic", "type": "CHECKOUT_PAYMENT", "text": "Card",
 *      "activated": true, "method_hash": "h2",
 *      "price": {"amount": 9000, "currency": "USD", "format_price": "$0.90",
 *                "original_price": "$0.99", "discount_rate": 10}}
 *   ],
 *   "selected_method": "alipay_cn",
 *   "visible_method_count": 1,
 *   "offer": {"percent": 10}
 * }
 * ```
 * selected_method names the preselected method (none when absent). Only the first
 * visible_method_count methods are listed, the rest behind a "view all" row (0 or absent: all).
 * Each method carries the price shown while it is selected.
 */
@Serializable
data class CheckoutBean(
    val region: RegionBean = RegionBean(""),
    val product: Product = Product(),
    @SerialName("methods")
    val paymentMethods: List<PaymentMethodBean> = emptyList(),
    @SerialName("selected_method")
    val selectedMethod: String? = null,
    @SerialName("visible_method_count")
    val visibleMethodCount: Int = 0,
    val offer: Offer? = null,
) {

    /**
     * summary is the app title shown above the product name.
     */
    @Serializable
    data class Product(
        val name: String? = null,
        val summary: String? = null,
        @SerialName("app_icon")
        val appIcon: String? = null,
        val price: TapTapPriceBean = TapTapPriceBean(),
    )

    /**
     * percent falls back to 0 when missing. An offer object without it still produces an offer
     * row, because the converter skips only a null offer.
     */
    @Serializable
    data class Offer(val percent: Int = 0)
}
