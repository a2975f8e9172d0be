// Stand-in for the base SDK's device helpers.
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.content.res.Resources
import android.os.Build

object DeviceUtils {

    fun getDeviceBrand(): String = Build.BRAND

    fun getDeviceModel(): String = Build.MODEL

    /** [height, width] in pixels; [0, 0] without a context. */
    fun getDeviceSize(context: Context?): IntArray {
        val metrics = context?.resources?.displayMetrics ?: return intArrayOf(0, 0)
        return intArrayOf(metrics.heightPixels, metrics.widthPixels)
    }
}

/** dp to px with the system display density. */
fun Int.getDip(): Int = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
