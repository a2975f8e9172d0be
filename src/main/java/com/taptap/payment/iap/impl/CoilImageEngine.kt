/*
 * Implements TapImageEngine with Coil. Each loadImage call builds a request on the SDK's shared
 * context and attaches a target that forwards the outcome to the callback. The request is
 * enqueued, so the callback runs later rather than inside loadImage.
 */
package com.taptap.payment.iap.impl

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import coil.Coil
import coil.request.ImageRequest
import coil.target.Target

import com.taptap.payment.checkout.api.TapImageEngine
import com.taptap.sdk.kit.internal.TapTapKit

class CoilImageEngine(
    private val allowHardware: Boolean = true // 是否开启硬件加速
) : TapImageEngine {

    /**
     * Returns before the image is loaded, and the callback fires at most once, from onError or
     * onSuccess.
     */
    override fun loadImage(url: String, callback: (Bitmap?) -> Unit) {
        // The loader comes from Coil's singleton for the SDK context, so its caches are shared
        // across calls.
        val loader = Coil.imageLoader(TapTapKit.context)
        val request = ImageRequest.Builder(TapTapKit.context)
            .data(url)
            .allowHardware(allowHardware)
            .target(object : Target {
                // Left empty, so no placeholder is shown while loading.
                override fun onStart(placeholder: Drawable?) {
                }

                override fun onError(error: Drawable?) {
                    callback(null)
                }

                // A failed load, or a drawable that is not a BitmapDrawable, is delivered as null.
                override fun onSuccess(result: Drawable) {
                    val bitmap = if (result is BitmapDrawable) {
                        result.bitmap
                    } else {
                        null
                    }
                    callback(bitmap)
                }
            })
            .build()
        // The Disposable returned by enqueue is not kept, so callers have no handle on the running
        // request.
        loader.enqueue(request)
    }
}
