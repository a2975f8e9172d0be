/*
 * Robolectric end-to-end purchase tests that drive the game's script commands through a test host
 * and test server. Each test buys up to the confirm dialog, then either cancels and later marks
 * the order paid, or marks it paid and confirms. Server replies are checked by parsing the TapHttp
 * log lines the SDK writes when logging is on.
 */
package com.cocos.game

import com.ralretor.legion.host.Host
import com.ralretor.legion.host.TestServer
import com.taptap.payment.protocol.config.TapPaymentConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * taptap_buy through the checkout pages to the unpaid end (the provider fails without the Alipay app), then
 * taptap_resume and taptap_finish; the server's answers are read from the SDK's HTTP log.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    private val host = Host()

    @Before
    fun start() {
        TestServer.server
        // Logging must be on for the TapHttp lines that answers() parses.
        TapPaymentConfig.enableLog = true
        host.start()
        // Every test starts signed in.
        host.script("taptap_login")
    }

    private fun answers(path: String) =
        ShadowLog.getLogsForTag("TapHttp").map { it.msg }.filter { it.startsWith("200 ") && path in it }

    /** The data of the server's last answer on [path], once it came. */
    private fun answer(path: String): JSONObject {
        host.settle(until = { answers(path).isNotEmpty() })
        // With limit 3, the third part keeps every space of the JSON text, and its data object is
        // returned.
        return JSONObject(answers(path).last().split(" ", limit = 3)[2]).getJSONObject("data")
    }

    /** Buys gem_60 with the preselected Alipay app pay until the confirm dialog; the order. */
    private fun buyToConfirm(): JSONObject {
        host.script("taptap_buy", "gem_60")
        assertTrue(host.screen().containsAll(listOf("60 Gems", "¥6.00", "Alipay", "Pay")))
        host.tap("Pay")
        host.settle(until = { "I have paid" in host.screen() })
        assertTrue(host.screen().contains("Cancel payment"))
        // The create reply's data is the order later matched against the close, unfinished and
        // finish replies.
        return answer("/order/v2/create")
    }

    @Test
    fun cancelledPurchaseIsClosedAndAPaymentArrivingLaterIsListedAndFinished() {
        val order = buyToConfirm()
        host.tap("Cancel payment")
        assertEquals(12, answer("/checkout/v1/cancel").getInt("status"))
        // Cancelling also closes the same order on the server.
        assertEquals(order.getString("id"), answer("/order/v1/close").getString("id"))
        assertTrue(ShadowLog.getLogsForTag("TaptapLegion").any { it.msg == "buy cancel" })

        // The payment lands after the cancel, so the order shows up on resume.
        TestServer.server.markPaid(order.getString("id"))
        host.script("taptap_resume")
        val unfinished = answer("/order/v1/unfinished-list").getJSONArray("list").getJSONObject(0)
        assertEquals(order.getString("id"), unfinished.getString("id"))
        // resumeTaptpa keeps the list to itself: the game hands the purchase to finishPayment through these fields.
        TaptapUtils.curOrderId = unfinished.getString("id")
        TaptapUtils.curPurcheToken = unfinished.getString("purchase_token")
        host.script("taptap_finish")
        // State 3 matches COMPLETED in PurchaseInternalBean.State.
        assertEquals(3, answer("/order/v1/finish").getInt("state"))
        // Finishing empties both handover fields, so their concatenation is empty.
        assertEquals("", TaptapUtils.curOrderId + TaptapUtils.curPurcheToken)
    }

    @Test
    fun paidPurchaseEndsOkAndIsFinished() {
        val order = buyToConfirm()
        TestServer.server.markPaid(order.getString("id"))
        host.tap("I have paid")
        val finished = answer("/order/v1/finish")
        // Id and state are joined so that one assertion shows both on failure.
        assertEquals(order.getString("id") + " 3", finished.getString("id") + " " + finished.getInt("state"))
        assertTrue(ShadowLog.getLogsForTag("TaptapLegion").any { it.msg == "TapPaymentResponseCode OK curOrderId = ${order.getString("id")}" })
        // A successful buy leaves no current order behind.
        assertEquals("", TaptapUtils.curOrderId)
        assertTrue(host.screen().contains("Payment successful"))
    }
}
