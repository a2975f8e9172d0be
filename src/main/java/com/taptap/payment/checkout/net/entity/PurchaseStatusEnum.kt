/*
 * Sealed, so a when over the pay page states can cover every case without an else branch. Init and
 * PurchaseProcessing carry no data. Succeed carries a transaction and a method, Confirming carries
 * a method and maybe a transaction, and Error carries a throwable and maybe a method.
 */
package com.taptap.payment.checkout.net.entity

import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapTransaction

/**
 * States of the pay page, from Init to an error or a success.
 */
sealed class PurchaseStatusEnum {

    object Init : PurchaseStatusEnum()

    object PurchaseProcessing : PurchaseStatusEnum()

    /**
     * The provider did not report success, so the server is asked whether the transaction was paid.
     */
    class PurchaseConfirming(
        val tapTapTransaction: TapTapTransaction?,
        val channel: PaymentMethodBean,
    ) : PurchaseStatusEnum()

    class PurchaseError(val throwable: Throwable, val channel: PaymentMethodBean?) : PurchaseStatusEnum()

    class PurchaseSucceed(
        val tapTapTransaction: TapTapTransaction,
        val channel: PaymentMethodBean,
    ) : PurchaseStatusEnum()
}
