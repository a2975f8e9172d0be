/*
 * Turns one checkout reply into the flat list of rows the checkout page shows, in display order.
 */
package com.taptap.payment.checkout.net.convert

import com.taptap.payment.checkout.net.bean.CheckoutBean
import com.taptap.payment.checkout.net.entity.OfferEntity
import com.taptap.payment.checkout.net.entity.PaymentItem
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.checkout.net.entity.ProductEntity

object PaymentCheckOutResponseConvert {

    /**
     * Product row, offer row (if any), the visible method rows, then the "view all" row holding the
     * rest; it comes last because the hidden rows are appended at the end when it is tapped.
     */
    fun convert(response: CheckoutBean): List<PaymentItem> {
        val price = response.product.price
        // The product row takes the product's own price, and the original price is kept only when
        // discountRate is nonzero.
        val items = mutableListOf<PaymentItem>(
            ProductEntity(
                name = response.product.name,
                summary = response.product.summary,
                appIcon = response.product.appIcon,
                formatPrice = price.formatPrice,
                originPrice = if (price.discountRate == 0) null else price.originalPrice
            )
        )
        response.offer?.let { items.add(OfferEntity(it.percent)) }
        val methods = response.paymentMethods.map {
            // A row is marked selected when its method equals selectedMethod.
            PaymentMethodWrapper(it, it.method == response.selectedMethod)
        }
        val visible = response.visibleMethodCount
        // For example, 5 methods with visible 2 give 2 method rows and a view-all row holding the
        // other 3. Visible 0, negative, or 5 and over lists all 5 with no view-all row.
        if (visible <= 0 || visible >= methods.size) {
            items.addAll(methods)
        } else {
            items.addAll(methods.take(visible))
            items.add(PaymentViewAllChannelEntity(methods.drop(visible)))
        }
        return items
    }
}
