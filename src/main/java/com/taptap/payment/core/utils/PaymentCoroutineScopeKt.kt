/*
 * Holds the shared payment scope, which throws if read before PaymentCoroutineScope.init() assigns
 * it.
 */
package com.taptap.payment.core.utils

lateinit var paymentScope: PaymentCoroutineScope
