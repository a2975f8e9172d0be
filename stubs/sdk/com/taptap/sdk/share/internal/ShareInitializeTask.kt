// Stand-in for the base SDK's share startup task: only logs.
package com.taptap.sdk.share.internal

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.startup.task.InitializeTask

class ShareInitializeTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapLogger.logd("TapShare", "ready")
    }
}
