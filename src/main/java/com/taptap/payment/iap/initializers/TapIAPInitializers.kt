/*
 * A startup task that runs after the payment checkout initializer and passes the application
 * context and the options' clientId to TapIAPStarter.
 */
package com.taptap.payment.iap.initializers

import android.content.Context

import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

@Initialize(
    dependsOn = ["com.taptap.payment.checkout.initializer.TapPaymentCheckoutInitializer"],
)
class TapIAPInitializers : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        // The application context is passed rather than the caller's context.
        TapIAPStarter.init(context.applicationContext, options.clientId)
    }
}
