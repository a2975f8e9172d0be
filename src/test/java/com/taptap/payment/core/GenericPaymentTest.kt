/*
 * Runs the generic provider through TapTapPayment.pay, from leaving for the provider's page to the
 * result on return. Tests run in name order, and each gets its own Host, which start() launches
 * after the shared TestServer exists. payAndLeave pays and waits until another app has opened,
 * taking that entry off the host's list. comeBack returns with an optional result URL and waits
 * until the Events listener ends in success or failure.
 */
package com.taptap.payment.core

import com.ralretor.legion.host.Host
import com.ralretor.legion.host.TestServer
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.exception.GenericErrorConvert
import com.taptap.payment.core.payments.GenericPayment
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.config.TapPaymentConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLog

/**
 * The generic provider end to end: GenericPayment starts GenericActivity, which opens the provider's page in another
 * app and, once the app is back in the foreground, confirms (or, adding an auto-debit method, authorizes first).
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class GenericPaymentTest {

    /**
     * JUnit builds a new instance per test, so each test gets a new Host.
     */
    private val host = Host()

    @Before
    fun start() {
        TestServer.server
        // Logging is on so the TapHttp lines that b_ counts reach ShadowLog.
        TapPaymentConfig.enableLog = true
        host.start()
    }

    /** The game pays [order] with the generic method "upi"; returns the intent for the other app. */
    private fun payAndLeave(order: PurchaseInternalBean, type: PaymentMethodBean.Type, listener: Events): String {
        // The method is always "upi"; only the payment type differs between tests, and the last
        // two request fields are null.
        TapTapPayment.pay(host.top!!, TapTapQueryInfoRequestBean(order.transactionId!!, "upi", type, null, null), listener)
        host.settle(quietMs = 10_000, maxMs = 10_000, until = { host.otherApps.isNotEmpty() })
        // Removing the entry means a second payAndLeave in the same test waits for a new launch.
        return host.otherApps.removeAt(0)
    }

    private fun comeBack(url: String?, listener: Events) {
        // A null url is a plain return to the foreground; a result URL carries the provider's
        // answer in its query.
        host.comeBack(url)
        host.settle(quietMs = 10_000, maxMs = 10_000, until = { listener.done })
    }

    @Test
    fun a_checkoutOpensTheProviderPageAndConfirmsOnReturn() {
        val order = newOrder()
        val paid = Events()
        val opened = payAndLeave(order, PaymentMethodBean.Type.CHECKOUT_PAYMENT, paid)
        // The expected text ends in a space, so the data must stop right after return_url and
        // carry no extra query.
        assertTrue(opened, opened.startsWith("intent for another app: action=android.intent.action.VIEW data=" +
            "${TestServer.server.baseUrl}/generic/pay?transaction_id=${order.transactionId}" +
            "&return_url=com.taptap.payment://com.ralretor.legion/generic/result "))
        TestServer.server.markPaid(order.id)
        comeBack(null, paid)
        assertEquals(listOf("process", "success"), paid.events)

        // A known provider code maps to its own sentence; any other code falls back to "Payment
        // failed.".
        assertEquals("Your balance is insufficient.", GenericErrorConvert.explain(null, "USER_BALANCE_NOT_ENOUGH"))
        assertEquals("Payment failed.", GenericErrorConvert.explain(null, "SOMETHING_ELSE"))
    }

    @Test
    fun b_autoDebitAddAuthorizesWithTheCodeFromTheReturnUrl() {
        val noCode = Events()
        payAndLeave(newOrder(), PaymentMethodBean.Type.AUTO_DEBIT_ADD, noCode)
        // A return URL with no authCode ends in failure without an authorize call.
        comeBack("${GenericPayment.RESULT_URL}?state=done", noCode)
        assertEquals(listOf("process", "failure"), noCode.events)
        assertEquals("Payment failed.", noCode.error!!.message)

        val order = newOrder()
        val added = Events()
        payAndLeave(order, PaymentMethodBean.Type.AUTO_DEBIT_ADD, added)
        TestServer.server.markPaid(order.id)
        // Back for a moment, away again, and back within the second: the return is handled once.
        ShadowInstrumentation.getInstrumentation().apply { callActivityOnStart(host.top); callActivityOnStop(host.top) }
        comeBack("${GenericPayment.RESULT_URL}?authCode=AC-7", added)
        assertEquals(listOf("process", "success"), added.events)
        // Exactly one authorize request carries the return URL's authCode as params_nonce, which
        // shows that the brief start and stop before comeBack did not handle the return a second
        // time.
        assertEquals(1, ShadowLog.getLogsForTag("TapHttp").count {
            it.msg.contains("/checkout/v1/authorize {\"transaction_id\":\"${order.transactionId}\",\"params_nonce\":\"AC-7\"}")
        })
    }
}
