// Stand-in for the base SDK's kit holder: application context (set by TapTapSdk.init) and environment switch.
package com.taptap.sdk.kit.internal

import android.content.Context

object TapTapKit {

    lateinit var context: Context

    /** Test (RND) servers instead of production: system property tapsdk.rnd = "true". */
    fun isRND(): Boolean = System.getProperty("tapsdk.rnd") == "true"
}
