// Stand-in for the base SDK's DB startup task: only logs that the DB service is there.
package com.taptap.sdk.db

import android.content.Context
import com.taptap.sdk.core.DBService
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.startup.task.InitializeTask

class DBInitializeTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapLogger.logd("TapDB", "DB service ready: ${ServiceManager.getService(DBService::class.java) != null}")
    }
}
