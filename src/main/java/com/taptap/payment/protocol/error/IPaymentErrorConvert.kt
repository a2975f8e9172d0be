/*
 * Turns an error string into explanatory text, with a name identifying the converter.
 */
package com.taptap.payment.protocol.error

import android.content.Context

interface IPaymentErrorConvert {
    fun explain(context: Context?, error: String): String

    fun name(): String
}
