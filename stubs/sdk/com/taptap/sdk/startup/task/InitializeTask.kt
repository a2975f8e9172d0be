// Stand-in for the base SDK's startup task interface.
package com.taptap.sdk.startup.task

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions

/** Run once by TapTapSdk.init; needs a no-argument constructor. */
interface InitializeTask {
    fun execute(context: Context, options: TapTapSdkOptions)
}
