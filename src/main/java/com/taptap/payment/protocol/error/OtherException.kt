/*
 * Plain Exception type raised with an ErrorCode and a message text.
 */
package com.taptap.payment.protocol.error

class OtherException(code: ErrorCode, message: String) : Exception(message)
