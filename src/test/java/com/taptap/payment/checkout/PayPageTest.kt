/*
 * Drives the checkout sheet under Robolectric, from opening it to the result the game receives.
 * payWithUpi creates an order through IAPNet (unless ids are given), opens the sheet with
 * TapTapCheckOut, picks UPI and taps pay. Each test then moves the payment on by marking it paid
 * at the server, bringing the app back to the foreground or tapping a dialog button. Every
 * TapCheckResultCallback report is collected in the shared results list, and `checkout` holds the
 * page that payWithUpi captured, so the view checks only work after payWithUpi has run.
 */
package com.taptap.payment.checkout

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import com.ralretor.legion.host.Host
import com.ralretor.legion.host.TestServer
import com.taptap.payment.checkout.api.TapCheckResultCallback
import com.taptap.payment.checkout.api.TapImageEngine
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.bean.CreateOrderRequestBean
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.checkout.page.pay.PayPageViewModel
import com.taptap.payment.iap.net.IAPNet
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode.ERROR
import com.taptap.payment.protocol.bean.TapPaymentResponseCode.OK
import com.taptap.payment.protocol.bean.TapPaymentResponseCode.USER_CANCELED
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.toErrorText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Paying from the checkout sheet with the generic method UPI, through TapTapPayment and the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PayPageTest {

    /**
     * Fields initialize in declaration order, so TestServer.server is read before host.start()
     * runs; game, the value start returns, is what the checkout and PayPageViewModel.pay receive
     * as the launching page.
     */
    private val server = TestServer.server
    private val host = Host()
    private val game = host.start()
    /**
     * Tests read this with single(), so a second report for one payment fails the test.
     */
    private val results = mutableListOf<Pair<TapPaymentResult, TapTapTransaction?>>()
    /**
     * Assigned inside payWithUpi; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var checkout: PaymentActivity

    /** Opens the checkout for an order (a new one unless given) and pays it with UPI; returns its transaction id. */
    private fun payWithUpi(orderId: String? = null, transactionId: String? = null): String {
        // With an orderId given, no order is created and order stays null, so transactionId must
        // be given too or `order!!` throws.
        val order = if (orderId != null) null else runBlocking { IAPNet.Orders.create(CreateOrderRequestBean("gem_60", "account")) }.getOrThrow()
        // The same price object serves as both the goods price and the total.
        val price = TapTapPriceBean(60000, "CNY", "¥6.00")
        val params = TapTapCheckOutParams(orderId ?: order!!.id, PaymentBusinessType.IAP, "", TapTapGoodsDetail("60 Gems", "gems", price),
            "account", "gems", price, transactionId ?: order!!.transactionId)
        // The image engine answers every load at once with a null bitmap, so no image is fetched.
        TapTapCheckOut.Builder().params(params).imageEngine(object : TapImageEngine {
            override fun loadImage(url: String, callback: (Bitmap?) -> Unit) = callback(null)
        }).build()!!.open(game, object : TapCheckResultCallback {
            override fun onCheckResultUpdated(result: TapPaymentResult, transaction: TapTapTransaction?) {
                results += result to transaction
            }
        })
        // Waits until the method list has rendered, and only then takes the top activity as the
        // checkout page.
        host.settle(until = { host.screen().contains("Alipay") })
        checkout = host.top as PaymentActivity
        host.tap("View all payment methods")
        host.tap("UPI")
        host.tap("pay")
        // Stops on whichever comes first: another app opened (the normal path) or a result already
        // reported (an order the server rejects).
        host.settle(until = { host.otherApps.isNotEmpty() || results.isNotEmpty() })
        // This is the given transaction id or, if none was given, the new order's.
        return params.transactionId!!
    }

    /**
     * Reads visibility from the captured checkout page, not from whatever is on top now.
     */
    private fun visible(id: Int) = checkout.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * False when no dialog has been created yet.
     */
    private fun dialogShown() = ShadowDialog.getLatestDialog()?.isShowing == true

    @Test
    fun aPaidTransactionSucceedsAndThePageClosesByItself() {
        val transactionId = payWithUpi()
        assertTrue(visible(R.id.progress_group))
        assertTrue(host.otherApps.last().contains(transactionId))

        // The server is marked paid before the app returns, so the page can confirm the payment as
        // soon as it comes back.
        server.markPaid(transactionId)
        host.comeBack()
        host.settle(until = { results.isNotEmpty() })
        assertEquals(OK, results.single().first.responseCode)
        assertEquals(transactionId, results.single().second!!.transactionId)
        assertTrue(host.top === checkout && visible(R.id.succeed_group))
        // The page closes on its own after showing success; the wait ends when another activity is
        // on top.
        host.settle(until = { host.top !== checkout })
        assertFalse(host.top === checkout)
    }

    @Test
    fun anUnconfirmedPaymentIsConfirmedFromTheDialog() {
        val transactionId = payWithUpi()
        host.comeBack()
        // Nothing is marked paid before the return, so the page cannot confirm the payment; the
        // larger quietMs gives it time to show its dialog.
        host.settle(quietMs = 10_000, until = ::dialogShown)
        assertTrue(visible(R.id.progress_group))
        server.markPaid(transactionId)
        host.tap("I have paid")
        host.settle(until = { results.isNotEmpty() })
        assertEquals(OK, results.single().first.responseCode)
        assertTrue(visible(R.id.succeed_group))
    }

    @Test
    fun cancellingTheConfirmDialogReportsACancel() {
        payWithUpi()
        host.comeBack()
        host.settle(quietMs = 10_000, until = ::dialogShown)
        host.tap("Cancel payment")
        host.settle(until = { results.isNotEmpty() })
        assertEquals(USER_CANCELED, results.single().first.responseCode)
        // The error text must equal the text that ErrorCode.PAYMENT_CANCEL resolves to for this
        // page.
        assertEquals(ErrorCode.PAYMENT_CANCEL.toErrorText(null, checkout),
            checkout.findViewById<TextView>(R.id.error_text).text.toString())
    }

    @Test
    fun twoPaysBeforeTheFirstRunsStartOnePayment() {
        val order = runBlocking { IAPNet.Orders.create(CreateOrderRequestBean("gem_60", "account")) }.getOrThrow()
        val price = TapTapPriceBean(60000, "CNY", "¥6.00")
        val model = PayPageViewModel(TapTapCheckOutParams(order.id, PaymentBusinessType.IAP, "",
            TapTapGoodsDetail("60 Gems", "gems", price), "account", "gems", price, order.transactionId))
        // Both calls run before the host settles, so the second arrives while the first payment
        // has not yet started; only one app launch may follow.
        model.pay(game, PaymentMethodBean("upi"))
        model.pay(game, PaymentMethodBean("upi"))
        host.settle(quietMs = 5000)
        assertEquals(1, host.otherApps.size)
    }

    @Test
    fun aFailedPaymentShowsItsErrorAndGotItCloses() {
        // Neither id exists at the server, so paying fails without opening another app.
        payWithUpi("order_unknown", "txn_unknown")
        host.settle(until = { results.isNotEmpty() })
        assertEquals(ERROR, results.single().first.responseCode)
        assertTrue(visible(R.id.error_group))
        assertEquals(ErrorCode.PAYMENT_FAILED.toErrorText(null, checkout),
            checkout.findViewById<TextView>(R.id.error_text).text.toString())
        host.tap("got_it")
        // got_it closes the page at once, with no settle in between.
        assertFalse(host.top === checkout)
    }
}
