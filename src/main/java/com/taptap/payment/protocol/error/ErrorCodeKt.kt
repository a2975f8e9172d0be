/*
 * Turns an ErrorCode into the message shown to the user: listed codes read a localized string
 * resource through the given Context, and all other codes use the caller's default message. The
 * JvmName keeps the Java facade class named ErrorCodeKt.
 */
@file:JvmName("ErrorCodeKt")

package com.taptap.payment.protocol.error

import android.content.Context
import com.taptap.payment.protocol.R

fun ErrorCode.toErrorText(defaultMsg: String?, context: Context): String = when (this) {
    ErrorCode.INTERNAL_SERVER_ERROR,
    ErrorCode.PAYMENT_PARAMS_ERROR -> context.getString(R.string.page_purchase_on_internal_server_error)
    ErrorCode.NETWORK_ERROR -> context.getString(R.string.page_purchase_on_network_error)
    ErrorCode.PAYMENT_TOO_MANY_REQUEST -> context.getString(R.string.page_purchase_on_too_many_request)
    ErrorCode.SANDBOX_NOT_SUPPORT -> context.getString(R.string.page_purchase_on_sandbox_not_support)
    ErrorCode.TIME_NOT_SYNC -> context.getString(R.string.page_purchase_on_time_not_sync)
    ErrorCode.PAYMENT_FAILED,
    ErrorCode.ORDER_NOT_APPROVED -> context.getString(R.string.page_purchase_on_payment_failed)
    ErrorCode.PAYMENT_CURRENCY_CODE_NOT_SUPPORT -> {
        context.getString(R.string.page_purchase_on_payment_currency_code_not_support)
    }
    ErrorCode.PAYMENT_CANCEL -> context.getString(R.string.page_purchase_on_payment_canceled)
    ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR -> context.getString(R.string.double_confirm_payment_error)
    ErrorCode.PAYMENT_WECHAT_NOT_INSTALLED -> context.getString(R.string.wechat_pay_not_install)
    else -> defaultMsg ?: ""
}
