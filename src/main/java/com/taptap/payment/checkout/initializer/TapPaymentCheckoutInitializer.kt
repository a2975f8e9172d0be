/*
 * Startup task, ordered after the payment core initializer, that passes the application context,
 * client id and region from the SDK options into TapCheckoutStarter.init.
 */
package com.taptap.payment.checkout.initializer

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

@Initialize(dependsOn = ["com.taptap.payment.core.initializer.TapPaymentCoreInitializer"])
internal class TapPaymentCheckoutInitializer : InitializeTask {

    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapCheckoutStarter.init(context.applicationContext, options.clientId, options.region)
    }
}
