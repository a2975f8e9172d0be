/*
 * Serves as the public entry point for in-app purchases, forwarding finish, launch and query calls
 * to its own TapTapIAPImpl. Instances come only from Builder.build(), which logs an error and
 * returns null when TapIAPStarter has not been initialized, so the SDK must be initialized first
 * and callers must null-check the result. The two query calls supply TapIAPStarter.clientId
 * themselves instead of taking it from the caller.
 */
package com.taptap.payment.iap.api

import android.app.Activity
import com.taptap.payment.iap.impl.TapTapIAPImpl
import com.taptap.payment.iap.initializers.TapIAPStarter
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException

class TapTapIAP private constructor() {

    fun finishPurchaseAsync(
        params: FinishPurchaseParams,
        listener: FinishPurchaseResponseListener
    ) {
        sdk.finishPurchaseAsync(
            params,
            listener
        )
    }

    fun launchBillingFlow(
        activity: Activity,
        params: BillingFlowParams,
        listener: PurchaseUpdatedListener?
    ): TapPaymentResult {
        // Unlike the other calls, this one returns a TapPaymentResult directly, and its listener
        // may be null.
        return sdk.launchBillingFlow(
            activity,
            params,
            listener
        )
    }

    fun queryProductDetailsAsync(
        params: QueryProductDetailsParams,
        listener: ProductDetailsResponseListener
    ) {
        sdk.queryProductDetailsAsync(
            params,
            TapIAPStarter.clientId,
            listener
        )
    }

    fun queryUnfinishedPurchaseAsync(listener: PurchasesResponseListener) {
        sdk.queryUnfinishedPurchaseAsync(
            TapIAPStarter.clientId,
            listener
        )
    }

    companion object {

        /**
         * Used as the log tag in build(); because it is a var, it can be reassigned at runtime.
         */
        var TAG: String = "TapPayment"

        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }

    /**
     * Each TapTapIAP owns a separate TapTapIAPImpl, so settings such as allowHardware are not
     * shared between instances.
     */
    private val sdk = TapTapIAPImpl()

    class Builder {
        // Defaults to true and is copied to the impl only when build() runs.
        private var allowHardware = true

        fun build(): TapTapIAP? {
            if (!TapIAPStarter.hasInited()) {
                TapLogger.loge(
                    TAG,
                    "TapPayment has not been initialized. Please call TapTapSdk.init(context, sdkOptions)",
                    TapSdkNotInitializedException("TapPayment has not been initialized. Please call TapTapSdk.init(context, sdkOptions)")
                )
                return null
            }
            val iap = TapTapIAP()
            // Copies the image setting into the new instance's own TapTapIAPImpl.
            iap.sdk.allowHardware = allowHardware
            return iap
        }

        // The value applies only to instances built after this call.
        fun imageAllowHardware(allowHardware: Boolean = true): Builder {
            this.allowHardware = allowHardware
            return this
        }
    }
}
