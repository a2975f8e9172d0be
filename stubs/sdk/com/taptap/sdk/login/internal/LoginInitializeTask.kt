// Stand-in for the base SDK's sign-in startup task (the sign-in itself needs no setup here).
package com.taptap.sdk.login.internal

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.startup.task.InitializeTask

class LoginInitializeTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapLogger.logd("TapTapLogin", "ready for ${options.clientId}, signed in: ${TapTapLogin.getCurrentTapAccount() != null}")
    }
}
