/*
 * Builds analytics events for the checkout flow. The singleton keeps the session, open id, order
 * id and business type, and send copies their current values into every event's ctx. Events sent
 * before paymentStart or setOpenId therefore carry empty strings and the default business type.
 * Page objects fix the page name, and each helper only picks an action, an object type and args
 * before everything goes through send to PaymentTrackManager.
 */
package com.taptap.payment.checkout.track

import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.track.PaymentTrackManager
import org.json.JSONObject

/**
 * Business events of the checkout flow, each sent through PaymentTrackManager.traceBusiness. Every
 * event carries the session, the open id and the order in its ctx. The session id is the one the
 * caller set, or one created at paymentStart when none was set.
 */
object CheckOutBusinessTrack {
    /**
     * An empty value means unset. paymentStart creates an id only then, so one session survives
     * later payments until setSessionId replaces it.
     */
    private var sessionId: String = ""
    private var openId: String = ""
    private var referenceOrderId: String = ""
    private var businessType: String = PaymentBusinessType.DEFAULT.name

    fun setSessionId(sessionId: String) {
        this.sessionId = sessionId
    }

    fun setOpenId(openId: String) {
        this.openId = openId
    }

    /**
     * The only place that changes the order id and business type. Each call overwrites both before
     * payment_start is sent, so that event already carries them.
     */
    fun paymentStart(referenceOrderId: String, paymentBusinessType: PaymentBusinessType) {
        if (sessionId.isEmpty()) {
            sessionId = TrackSessionCreator.createSessionId()
        }
        this.referenceOrderId = referenceOrderId
        this.businessType = paymentBusinessType.name
        send("payment_start")
    }

    fun paymentPageLoad() = send("payment_page_load")

    fun paymentToLogin(isTapClientInstalled: Boolean) =
        send("payment_to_login", args = mapOf("is_tap_client_installed" to isTapClientInstalled))

    /**
     * The open id is stored before sending, so this event and every later one carry it.
     */
    fun paymentLoginSucceedResult(openId: String) {
        setOpenId(openId)
        send("payment_login_result", args = mapOf("result" to "succeed"))
    }

    fun paymentLoginCancelResult() = send("payment_login_result", args = mapOf("result" to "cancel"))

    fun paymentLoginFailedResult() = send("payment_login_result", args = mapOf("result" to "failed"))

    /**
     * View, time and dialog events of one page; pageTime reports the milliseconds since pageView.
     */
    open class Page(private val page: String) {
        // Reset by each pageView. Every page is a singleton object, so pageTime measures from that
        // page's most recent view.
        private var viewTime: Long = 0L

        fun pageView() {
            viewTime = System.currentTimeMillis()
            send("page_view", page)
        }

        fun pageTime() =
            send("page_time", page, args = mapOf("duration" to System.currentTimeMillis() - viewTime))

        // A dialog view uses the page's name with the fixed object type dialog and no args.
        fun viewDialog() = send("view", page, "dialog")

        protected fun event(action: String, objectType: String?, args: Map<String, Any?>) =
            send(action, page, objectType, args)
    }

    object CheckoutPage : Page("checkout_page") {
        fun clickBuy(method: String, hasMethod: Boolean) =
            event("click", "buy_button", mapOf("pay_method" to method, "has_method" to hasMethod))

        fun clickPaymentMethod(method: String) =
            event("click", "payment_method", mapOf("pay_method" to method))

        fun navToCreateNewPage(isStripe: Boolean) =
            event("nav", "create_new_card_page", mapOf("is_stripe" to isStripe))

        fun viewPaymentMethod(method: String) =
            event("view", "payment_method", mapOf("pay_method" to method))
    }

    object CreateNewPage : Page("create_new_card_page") {
        fun clickBuy(cardValid: Boolean) = event("click", "buy_button", mapOf("card_valid" to cardValid))
    }

    object StatusPage : Page("payment_status_page") {
        /**
         * The state name becomes the object type, with empty args.
         */
        fun viewState(state: String) = event("view", state, emptyMap())

        fun addCardResult(succeed: Boolean, errorCode: String) =
            event("add_card_result", null, mapOf("succeed" to succeed, "error_code" to errorCode))

        fun paymentResult(method: String, succeed: Boolean, errorCode: String) = event(
            "payment_result", null,
            mapOf("pay_method" to method, "succeed" to succeed, "error_code" to errorCode)
        )

        fun viewConfirmPaymentDialog(transactionId: String?) =
            event("view", "confirm_payment_dialog", mapOf("transaction_id" to transactionId))

        fun clickConfirmDialogSureButton(transactionId: String?) =
            event("click", "confirm_payment_sure_button", mapOf("transaction_id" to transactionId))

        fun clickConfirmDialogCancelButton(transactionId: String?) =
            event("click", "confirm_payment_cancel_button", mapOf("transaction_id" to transactionId))
    }

    private fun send(
        action: String,
        page: String? = null,
        objectType: String? = null,
        args: Map<String, Any?> = emptyMap()
    ) {
        // ctx is rebuilt on every call from the current fields, so each event reflects the values
        // at the moment it is sent. A null clientId is sent as an empty string.
        val ctx = JSONObject()
            .put("session_id", sessionId)
            .put("open_id", openId)
            .put("reference_order_id", referenceOrderId)
            .put("business_type", businessType)
            .put("client_id", TapCheckoutStarter.clientId ?: "")
        // args becomes a JSONObject and travels with ctx inside EventTrackingData, whose map form
        // is what traceBusiness receives.
        PaymentTrackManager.traceBusiness(
            EventTrackingData(action, page, objectType, JSONObject(args), ctx).toMap()
        )
    }
}
