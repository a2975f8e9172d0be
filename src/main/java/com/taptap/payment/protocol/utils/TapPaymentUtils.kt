/*
 * Java sees these as TapPaymentUtils: report logs a throwable under the TapPayment tag, and
 * safeRun logs instead of rethrowing.
 */
@file:JvmName("TapPaymentUtils")

package com.taptap.payment.protocol.utils

import com.taptap.sdk.kit.internal.TapLogger

/**
 * Reports an error that is handled where it happens.
 */
fun Throwable.report() {
    TapLogger.loge("TapPayment", message, this)
}

/**
 * Runs block, reporting instead of throwing.
 */
inline fun safeRun(block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        e.report()
    }
}
