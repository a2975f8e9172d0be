/*
 * In-app purchase entry points: launching a purchase returns a result at once and takes a listener
 * for purchase updates, while product, unfinished-purchase and finish queries answer only through
 * their listeners.
 */
package com.taptap.payment.iap.api

import android.app.Activity
import com.taptap.payment.protocol.bean.TapPaymentResult

interface ITapIAP {
    fun launchBillingFlow(activity: Activity?, params: BillingFlowParams?, listener: PurchaseUpdatedListener?): TapPaymentResult

    fun queryProductDetailsAsync(params: QueryProductDetailsParams?, clientId: String?, listener: ProductDetailsResponseListener?)

    fun queryUnfinishedPurchaseAsync(clientId: String?, listener: PurchasesResponseListener?)

    fun finishPurchaseAsync(params: FinishPurchaseParams?, listener: FinishPurchaseResponseListener?)
}
