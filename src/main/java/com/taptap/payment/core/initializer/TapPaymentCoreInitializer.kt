/*
 * A startup task that runs after the login initializer. It passes the application context, client
 * id, a new network implementation and an openlog instance into TapPaymentCoreStarter.init. The
 * openlog is built lazily from the service manager.
 */
package com.taptap.payment.core.initializer

import android.content.Context
import com.taptap.payment.core.net.impl.PaymentSDKNetImpl
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

@Initialize(dependsOn = ["com.taptap.sdk.login.internal.LoginInitializeTask"])
class TapPaymentCoreInitializer : InitializeTask {

    private val coreService: OpenLogService by lazy {
        // The unchecked cast throws if the service manager does not return an OpenLogService.
        ServiceManager.getService(OpenLogService::class.java) as OpenLogService
    }

    private val openLogImpl: ITapOpenlog by lazy {
        coreService.obtainOpenlog("TapPayment", "4.8.1")
    }

    override fun execute(context: Context, options: TapTapSdkOptions) {
        // Repeat executions are ignored because of the starter's one-time init guard.
        TapPaymentCoreStarter.init(context.applicationContext, options.clientId, PaymentSDKNetImpl(), openLogImpl)
    }
}
