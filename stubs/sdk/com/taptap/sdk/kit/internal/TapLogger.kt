// Stand-in for the base SDK's logger: writes to android.util.Log.
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {

    /** Set from TapTapSdkOptions.enableLog by TapTapSdk.init; errors are always logged. */
    @Volatile
    internal var debug = true

    fun logd(tag: String, msg: String) {
        if (debug) Log.d(tag, msg)
    }

    fun loge(tag: String, msg: String? = null, throwable: Throwable? = null) {
        Log.e(tag, msg ?: throwable?.message ?: "", throwable)
    }
}
