/*
 * Holds an app-supplied image loader in a process-wide singleton. It falls back to a default that
 * only logs until setImageEngine is called, and again after destroy.
 */
package com.taptap.payment.checkout.impl

import android.graphics.Bitmap
import com.taptap.payment.checkout.api.TapImageEngine
import com.taptap.sdk.kit.internal.TapLogger

/**
 * Description : 图片引擎的默认实现
 */

object ImageEngineManager {

  private var engine: TapImageEngine? = null

  /**
   * While no engine is set, each call builds a new default.
   */
  fun getImageEngine(): TapImageEngine = engine ?: DefaultImageEngine()

  fun setImageEngine(value: TapImageEngine) {
    engine = value
  }

  class DefaultImageEngine : TapImageEngine {
    /**
     * Only logs; the callback is never invoked.
     */
    override fun loadImage(url: String, callback: (Bitmap?) -> Unit) {
      TapLogger.loge(
        "ImageEngineManager",
        "DefaultImageEngine is not working, please set your own image engine"
      )
    }
  }

  fun destroy() {
    // After this, getImageEngine falls back to the default again.
    engine = null
  }
}
