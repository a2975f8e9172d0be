/*
 * Converts dp values to pixels and reads the screen height in pixels, both taken from Android
 * display metrics.
 */
package com.taptap.payment.checkout.utils

import android.content.Context
import android.content.res.Resources

object DensityUtils {

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /**
     * Uses the system display density, so no context is needed.
     */
    fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}
