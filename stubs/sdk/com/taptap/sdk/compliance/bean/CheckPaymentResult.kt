// Stand-in for the base SDK's payment-limit answer.
package com.taptap.sdk.compliance.bean

/** [status]: true when the payment fits this month's limit. */
class CheckPaymentResult(val status: Boolean)
