/*
 * Records the timing and context of one checkout and reports them as technology-tracking events
 * through PaymentTrackManager.traceTechnology. paymentStart saves the start time, order id,
 * business type and client id. setOpenId adds the user id. The ctx getter merges these into every
 * event. SessionDuration and ConfirmPayment each keep their own method, provider and timestamps,
 * which their setters fill before an event is sent. Call paymentStart before either nested object
 * reports; otherwise start_time is 0 and the context fields are empty strings.
 */
package com.taptap.payment.checkout.track

import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.track.PaymentTrackManager

object CheckOutTechnologyTrack {
    private var paymentStartTime: Long = 0L
    private var referenceOrderId: String = ""
    private var clientId: String = ""
    /**
     * Stays at the DEFAULT name until paymentStart replaces it.
     */
    private var businessType: String = PaymentBusinessType.DEFAULT.name
    private var openId: String = ""

    /**
     * Rebuilt on each read, so every event carries the current values. Because it is appended last
     * with +, any same-named key in an event map would be overwritten by these.
     */
    private val ctx: Map<String, String>
        get() = mapOf(
            "reference_order_id" to referenceOrderId,
            "business_type" to businessType,
            "client_id" to clientId,
            "open_id" to openId
        )

    fun paymentStart(referenceOrderId: String, paymentBusinessType: PaymentBusinessType) {
        paymentStartTime = System.currentTimeMillis()
        this.referenceOrderId = referenceOrderId
        this.businessType = paymentBusinessType.name
        // A null client id from TapCheckoutStarter is stored as an empty string.
        this.clientId = TapCheckoutStarter.clientId ?: ""
    }

    fun setOpenId(openId: String) {
        this.openId = openId
    }

    /**
     * Measures a whole payment session, from paymentStart until sessionEndTime.
     */
    object SessionDuration {
        private var method = ""
        private var provider = ""

        /**
         * Builds the event from paymentStartTime and the current time. If paymentStart never ran,
         * start_time is "0".
         */
        fun sessionEndTime(responseCode: String, message: String) {
            val data = mapOf(
                "action" to "sessionDuration",
                "start_time" to paymentStartTime.toString(),
                "end_time" to System.currentTimeMillis().toString(),
                "pay_method" to method,
                "pay_provider" to provider,
                "response_code" to responseCode,
                "response_message" to message
            ) + ctx
            PaymentTrackManager.traceTechnology(data)
            // Clears method and provider so the next session does not inherit them.
            // paymentStartTime is not reset.
            method = ""
            provider = ""
        }

        fun setMethod(method: String) {
            this.method = method
        }

        fun setProvider(provider: String) {
            this.provider = provider
        }
    }

    object ConfirmPayment {
        /**
         * These values are not cleared after an event is sent. A later event reuses any value that
         * was not set again, for example transactionId.
         */
        private var confirmOrderStartTime: Long = 0L
        private var confirmOrderEndTime: Long = 0L
        private var doubleCheckStartTime: Long = 0L
        private var transactionId: String = ""
        private var method = ""
        private var provider = ""

        fun confirmOrderStart() {
            confirmOrderStartTime = System.currentTimeMillis()
        }

        fun doubleCheckStart() {
            doubleCheckStartTime = System.currentTimeMillis()
        }

        /**
         * Stores the end time in the field as well as sending it, so it stays readable until the
         * next succeed, error or cancel.
         */
        fun succeed() {
            confirmOrderEndTime = System.currentTimeMillis()
            val data = mapOf(
                "action" to "confirmPayment",
                "start_confirm_order_time" to confirmOrderStartTime.toString(),
                "end_confirm_order_time" to confirmOrderEndTime.toString(),
                "end_type" to "succeed",
                "pay_method" to method,
                "pay_provider" to provider,
                "transaction_id" to transactionId
            ) + ctx
            PaymentTrackManager.traceTechnology(data)
        }

        /**
         * Sends the same event as succeed, plus the error fields. The end-time key depends on
         * doubleCheck: true gives "first_end_confirm_order_time", false gives
         * "second_end_confirm_order_time", and no plain "end_confirm_order_time" key is sent.
         */
        fun error(
            doubleCheck: Boolean,
            errorMessage: String?,
            confirmOrderEndType: String
        ) {
            confirmOrderEndTime = System.currentTimeMillis()
            val data = mapOf(
                "action" to "confirmPayment",
                "start_confirm_order_time" to confirmOrderStartTime.toString(),
                (if (doubleCheck) "first" else "second") + "_end_confirm_order_time" to confirmOrderEndTime.toString(),
                "end_type" to confirmOrderEndType,
                "pay_method" to method,
                "pay_provider" to provider,
                "error_message" to (errorMessage ?: "unknown_error"),
                "is_double_confirm" to doubleCheck.toString(),
                "transaction_id" to transactionId
            ) + ctx
            PaymentTrackManager.traceTechnology(data)
        }

        /**
         * Must be called before succeed, error or cancel for pay_method and pay_provider to be
         * non-empty.
         */
        fun setPaymentMethod(method: String, provider: String) {
            this.method = method
            this.provider = provider
        }

        fun setTransactionId(transactionId: String) {
            this.transactionId = transactionId
        }

        /**
         * Same fields as succeed, with end_type fixed to "cancel".
         */
        fun cancel() {
            confirmOrderEndTime = System.currentTimeMillis()
            val data = mapOf(
                "action" to "confirmPayment",
                "start_confirm_order_time" to confirmOrderStartTime.toString(),
                "end_confirm_order_time" to confirmOrderEndTime.toString(),
                "end_type" to "cancel",
                "pay_method" to method,
                "pay_provider" to provider,
                "transaction_id" to transactionId
            ) + ctx
            PaymentTrackManager.traceTechnology(data)
        }
    }
}
