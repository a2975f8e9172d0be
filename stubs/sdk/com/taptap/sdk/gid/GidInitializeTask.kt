// Stand-in for the base SDK's GID startup task: only logs.
package com.taptap.sdk.gid

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.startup.task.InitializeTask

class GidInitializeTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapLogger.logd("TapGid", "ready (${options.region})")
    }
}
