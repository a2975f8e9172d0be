/*
 * Keeps one payment's timeline in a single shared map: a start clears it and stores method,
 * provider and order id, later calls stamp milestones, and the end sends everything as one
 * paymentDuration event and then clears it.
 */
package com.taptap.payment.protocol.track

/**
 * Technology tracking of one payment, from provider choice to its end.
 */
object TapPaymentTechnologyTrack {

    object PaymentDuration {
        private val data = mutableMapOf<String, String>()

        private fun mark(key: String) {
            // Stamps are wall-clock milliseconds stored as decimal strings; marking a key again
            // overwrites it.
            data[key] = System.currentTimeMillis().toString()
        }

        fun startWithPaymentMethod(method: String, provider: String, referenceOrderId: String) {
            data.clear()
            data["pay_method"] = method
            data["pay_provider"] = provider
            data["reference_order_id"] = referenceOrderId
            mark("start_time")
        }

        fun createOrderStartTime() = mark("create_order_start_time")

        fun setTransactionId(transactionId: String?) {
            data["transaction_id"] = transactionId ?: ""
        }

        fun openUrlTime() = mark("open_url_time")

        fun returnUrlTime() = mark("return_url_time")

        fun confirmPurchaseRequestTime() = mark("confirm_purchase_request_time")

        fun succeed() = endType("succeed", "")

        fun error(message: String, throwable: Throwable) = endType("error", "$message: ${throwable.message}")

        /**
         * Ends the duration and sends it; the next payment starts afresh.
         */
        fun endType(type: String, message: String) {
            mark("end_time")
            // The added entries win over same-named keys in data, because map plus keeps the right
            // side.
            PaymentTrackManager.traceTechnology(
                data + mapOf("action" to "paymentDuration", "end_type" to type, "end_message" to message)
            )
            // Any mark made before the next start is sent without method or provider.
            data.clear()
        }
    }
}
