/*
 * Tests TapTapPayment and PaymentManager against the payment server, with test providers
 * registered through registerPayment next to the built-in ones. newOrder and Events are internal
 * helpers that the checkout and IAP tests share. Events records listener callbacks in order.
 * TestPayment records the methods it processed and how often trade parameters were asked for, and
 * it marks the transaction paid at the server unless told not to. Tests run in name order: stored
 * method config first, then payment routing, then cancel, confirm and authorize calls.
 */
package com.taptap.payment.core

import android.app.Activity
import android.content.Context
import com.ralretor.legion.host.Host
import com.ralretor.legion.host.TestServer
import com.taptap.payment.checkout.net.bean.CreateOrderRequestBean
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.core.utils.SharedPreferencesHelper
import com.taptap.payment.iap.net.IAPNet
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A new order at the server, as the in-app purchase API creates it (unpaid). */
internal fun newOrder(product: String = "gem_60"): PurchaseInternalBean =
    runBlocking { IAPNet.Orders.create(CreateOrderRequestBean(product, "9001")) }.getOrThrow()

/** What a payment listener heard, in order. */
internal class Events : TapTapPaymentListener {
    // Callback names in arrival order; tests compare the whole list, so an extra or missing
    // callback fails the test.
    val events = mutableListOf<String>()
    // Set by both success and failure, so it holds the transaction from whichever came last.
    var transaction: TapTapTransaction? = null
    var error: PaymentException? = null
    // True only once the last recorded event is terminal; tests use it as the settle condition.
    val done get() = events.lastOrNull() in setOf("success", "failure")

    // Reached only through PaymentManager.pay; TapTapPayment.pay with an existing transaction
    // starts at "process".
    override fun onCreated(transaction: TapTapTransaction) { events += "created" }
    override fun onProcess(transaction: TapTapTransaction) { events += "process" }
    override fun onSuccess(transaction: TapTapTransaction) { events += "success"; this.transaction = transaction }
    override fun onFailure(transaction: TapTapTransaction?, e: PaymentException) {
        events += "failure"; this.transaction = transaction; error = e
    }
}

/**
 * TapTapPayment against the payment server stand-in, with test providers registered beside the app's own.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class TapTapPaymentTest {

    /** A provider whose payment goes through at the server (markPaid) unless its transaction is in [unpaid]. */
    private class TestPayment(override val provider: String) : IPayment {
        /**
         * Transaction ids whose processPayment leaves the server unpaid, so the later check fails.
         */
        val unpaid = mutableSetOf<String>()
        val processed = mutableListOf<String>()
        var tradeParamsAsked = 0
        /**
         * Volatile so that a write from another thread is seen by the test thread's assertNotNull.
         */
        @Volatile var given: ProviderParamsListBean.ProviderParamsBean.Params? = null

        override fun register(activity: Activity) {}

        /**
         * Returns parameters with both fields null and counts the call, including calls that never
         * reach processPayment.
         */
        override suspend fun getTradeCreationParams() = TradeCreationParams(null, null).also { tradeParamsAsked++ }

        override suspend fun processPayment(transaction: TapTapTransaction, params: ProcessPaymentParamsBean): Result<TapTapTransaction> {
            processed += params.paymentMethod
            if (transaction.transactionId !in unpaid) TestServer.server.markPaid(transaction.transactionId)
            // Always reports success; whether the payment succeeds is decided by what the server
            // then reports for the transaction.
            return Result.success(transaction)
        }

        override fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params) {
            given = params
        }
    }

    /**
     * Reads TestServer.server first so the server exists before the app starts.
     */
    private fun start() = Host().apply { TestServer.server; start() }

    private fun query(transactionId: String, method: String) =
        TapTapQueryInfoRequestBean(transactionId, method, PaymentMethodBean.Type.CHECKOUT_PAYMENT, null, null)

    /**
     * Only for failed results: on success exceptionOrNull is null and the cast throws.
     */
    private fun code(result: Result<*>) = (result.exceptionOrNull() as PaymentException).code

    @Test
    fun a_keepsThePaymentsConfigAndReadsItBackAtInit() {
        val host = start()
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences(SharedPreferencesHelper.SAVE_FILE, Context.MODE_PRIVATE)
        fun stored() = prefs.getString(PaymentManager.METHOD_TO_PROVIDER_KEY, null).orEmpty()
        // After start the app fetches the method config and stores it as JSON under
        // METHOD_TO_PROVIDER_KEY; the wait ends once something is stored.
        host.settle(until = { stored().isNotEmpty() })
        assertTrue(stored(), stored().contains("\"upi\":{\"provider\":\"razer_gold\",\"is_generic\":true}"))

        TapTapPayment.registerPayment(TestPayment("stripe"))
        // Registering the provider is not enough: the stored config does not yet map any method to
        // it.
        assertFalse(TapTapPayment.isPaymentMethodSupported("stripe_card"))
        prefs.edit().putString(PaymentManager.METHOD_TO_PROVIDER_KEY, """{"card":{"provider":"stripe","is_generic":false}}""").commit()
        // Re-init reads the hand-written map, and the lookup that follows succeeds for "Card"
        // although the map key is lowercase "card".
        PaymentManager.init(app)
        assertTrue(TapTapPayment.isPaymentMethodSupported("Card"))

        // Waits until the app's own fetch has overwritten the hand-written map, so the broken JSON
        // written next is the only stored value.
        host.settle(until = { stored().contains("upi") })
        prefs.edit().putString(PaymentManager.METHOD_TO_PROVIDER_KEY, "{broken").commit()
        PaymentManager.init(app)
        // Even with unparsable JSON stored, init leaves "stripe_card" supported.
        assertTrue(TapTapPayment.isPaymentMethodSupported("stripe_card"))
    }

    /** Mapped methods go to their provider; methods the config marks generic, or doesn't know, to "generic". */
    @Test
    fun b_paysThroughTheServerAndTheRegisteredProviders() {
        val host = start()
        val game = host.top!!
        val alipay = TestPayment("alipay_cn").also { TapTapPayment.registerPayment(it) }
        val generic = TestPayment("generic").also { TapTapPayment.registerPayment(it) }
        // The uppercase method is supported through the registered alipay_cn provider; upi is not,
        // although a "generic" provider is registered, and bank_x is unknown.
        assertTrue(TapTapPayment.isPaymentMethodSupported("ALIPAY_CN_APP"))
        assertFalse(TapTapPayment.isPaymentMethodSupported("upi"))
        assertFalse(TapTapPayment.isPaymentMethodSupported("bank_x"))

        // The first order's transaction goes into unpaid, so its payment is processed but the
        // server never reports it paid.
        val unpaid = newOrder().transactionId!!.also { alipay.unpaid += it }
        val order = newOrder().transactionId!!
        // Destructures four separate listeners, one per payment path.
        val (queried, created, upi, unmapped) = List(4) { Events() }
        TapTapPayment.pay(game, query(unpaid, "alipay_cn_app"), queried)
        TapTapPayment.pay(game, query(order, "upi"), upi)
        TapTapPayment.pay(game, query(order, "bank_x"), unmapped)
        // PaymentManager.pay is launched on the main scope so it runs while the host settles,
        // together with the three other payments.
        MainScope().launch {
            PaymentManager.pay(TapTapPayInfoBean(game, null, "ref_1", PaymentBusinessType.DEFAULT, "alipay_cn_app",
                PaymentMethodBean.Type.CHECKOUT_PAYMENT, null, null, TapTapPriceBean(60000, "CNY", "¥6.00"), "gems", "9001"), created)
        }
        host.settle(quietMs = 15_000, maxMs = 15_000, until = { listOf(queried, created, upi, unmapped).all { it.done } })

        assertEquals(listOf("created", "process", "success"), created.events)
        assertEquals("ref_1", created.transaction!!.referenceOrderId)
        assertTrue(created.transaction!!.isPaid())
        assertEquals(listOf("process", "failure"), queried.events)
        assertEquals(unpaid, queried.transaction!!.transactionId)
        assertEquals(ErrorCode.PAYMENT_FAILED, queried.error!!.code)
        // The alipay provider processed two payments: the unpaid query and the one PaymentManager
        // created.
        assertEquals(listOf("alipay_cn_app", "alipay_cn_app"), alipay.processed)
        assertNotNull(alipay.given)
        assertEquals(listOf("process", "success"), upi.events)
        // An unknown method fails at once, with no "process" event.
        assertEquals(listOf("failure"), unmapped.events)
        assertEquals(listOf("upi"), generic.processed)
        // Trade parameters were asked for twice, while processPayment ran only for upi.
        assertEquals(2, generic.tradeParamsAsked)
    }

    @Test
    fun c_cancelsConfirmsAndAuthorizesTransactions() {
        start()
        val open = newOrder()
        val paid = newOrder().also { TestServer.server.markPaid(it.id) }
        val waiting = newOrder()
        runBlocking {
            // Open orders can be cancelled but not confirmed; a paid order, looked up here by
            // order id, confirms and can no longer be cancelled.
            assertEquals(Result.success(true), TapTapPayment.cancelTransaction(null, open.transactionId, null))
            assertEquals(ErrorCode.ORDER_VERIFY_ERROR, code(TapTapPayment.confirmTransaction(null, open.transactionId, null)))
            assertEquals(Result.success(true), TapTapPayment.confirmTransaction(null, null, paid.id))
            assertEquals(ErrorCode.PAYMENT_ALREADY_PAID, code(TapTapPayment.cancelTransaction(null, paid.transactionId, null)))

            // With a 1500 ms limit, confirming an order that stays unpaid gives up with
            // ORDER_VERIFY_ERROR and a timeout message.
            val timedOut = PaymentNetProxy.confirmPaid(null, waiting.transactionId, null, 1500)
            assertEquals(ErrorCode.ORDER_VERIFY_ERROR, code(timedOut))
            assertEquals("Confirm Purchase timeout", timedOut.exceptionOrNull()!!.message)
            // With neither a transaction id nor an order id, confirmPaid fails with a parameter
            // error.
            assertEquals(ErrorCode.PAYMENT_PARAMS_ERROR, code(PaymentNetProxy.confirmPaid(null, null, null, 1500)))

            val netReq = ServiceManager.getService(INetReq::class.java)!!
            // authorOrder returns an untyped Result, so its value is cast to TapTapTransaction
            // before the id is compared.
            val authorized = netReq.authorOrder(waiting.transactionId!!, "nonce_1").getOrThrow() as TapTapTransaction
            assertEquals(waiting.transactionId, authorized.transactionId)
            assertEquals(ErrorCode.ORDER_NOT_FOUND, code(netReq.authorOrder("txn_none", "nonce_1")))
        }
    }
}
