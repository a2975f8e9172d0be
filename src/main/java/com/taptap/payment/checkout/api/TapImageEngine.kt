/*
 * The host app supplies image loading, and results come through the callback rather than a return
 * value.
 */
package com.taptap.payment.checkout.api

import android.graphics.Bitmap

/**
 * Loads the icons of the checkout page; callback gets null when the image is not a bitmap.
 */
interface TapImageEngine {
    fun loadImage(url: String, callback: (Bitmap?) -> Unit)
}
