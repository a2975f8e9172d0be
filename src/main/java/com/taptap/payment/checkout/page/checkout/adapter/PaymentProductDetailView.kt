/*
 * Draws the product summary row. It inflates its own layout into itself, finds its child views
 * lazily, and offers a full update and a price-only update. update fills in the name, summary and
 * icon, then hands the prices to updatePrice, which the adapter's payload path also calls
 * directly.
 */
package com.taptap.payment.checkout.page.checkout.adapter

import android.content.Context
import android.graphics.Paint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.impl.ImageEngineManager
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.page.widget.setCornerRadius
import com.taptap.payment.checkout.utils.DensityUtils

class PaymentProductDetailView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : FrameLayout(context, attributeSet) {

    /**
     * Every lazy lookup must first be read after the inflate call in init, or findViewById would
     * return null and the lazy value would stay null.
     */
    private val originPriceView by lazy {
        findViewById<AppCompatTextView>(R.id.origin_price)
    }

    private val appNameView by lazy {
        findViewById<AppCompatTextView>(R.id.app_name)
    }

    private val iconView by lazy {
        findViewById<ImageView>(R.id.icon)
    }

    private val productNameView by lazy {
        findViewById<AppCompatTextView>(R.id.product_name)
    }

    private val realPriceView by lazy {
        findViewById<AppCompatTextView>(R.id.real_price)
    }

    init {
        LayoutInflater.from(context).inflate(
            R.layout.tc_payment_product_detail_item,
            this,
            true
        )
        // Setting flags replaces all paint flags with strike-through alone, so anti-aliasing has
        // to be turned back on afterwards.
        originPriceView.paint.apply {
            flags = Paint.STRIKE_THRU_TEXT_FLAG
            // 抗锯齿
            isAntiAlias = true
        }
        // The view is built in code without layout params, so these make the row fill the list's
        // width and wrap its content height.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // The 12dp corner radius is converted to pixels for the current screen density.
        iconView.setCornerRadius(DensityUtils.dpToPx(12f))
    }

    fun update(productEntity: ProductEntity) {
        appNameView.text = productEntity.summary
        // A null or empty icon hides the icon view instead of loading an image.
        if (TextUtils.isEmpty(productEntity.appIcon)) {
            iconView.visibility = View.GONE
        } else {
            iconView.visibility = View.VISIBLE
            ImageEngineManager.getImageEngine().loadImage(productEntity.appIcon.orEmpty()) {
                iconView.setImageBitmap(it)
            }
        }

        productNameView.text = productEntity.name
        updatePrice(productEntity.formatPrice, productEntity.originPrice)
    }

    /**
     * formatPrice is set even when it is null. A null or empty originPrice hides the
     * struck-through price completely.
     */
    fun updatePrice(formatPrice: String?, originPrice: String?) {
        realPriceView.text = formatPrice
        if (TextUtils.isEmpty(originPrice)) {
            originPriceView.visibility = View.GONE
        } else {
            originPriceView.visibility = View.VISIBLE
            originPriceView.text = originPrice
        }
    }
}
