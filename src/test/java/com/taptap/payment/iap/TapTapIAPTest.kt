/*
 * Tests the TapTapIAP object that TaptapUtils builds against the payment server: product queries,
 * the billing flow through the checkout page, unfinished purchases, finishing and order polling.
 * Each listener-based API is wrapped so the test can use it as a plain call. A local variable
 * receives the callback's answer, and await settles the host until it is non-null. buy instead
 * returns that read as a lambda, so a test can first drive the checkout page that checkout()
 * finds. httpLog counts logged HTTP lines, which is why logging is enabled in start().
 */
package com.taptap.payment.iap

import androidx.lifecycle.ViewModelProvider
import com.cocos.game.TaptapUtils
import com.ralretor.legion.host.Host
import com.ralretor.legion.host.TestServer
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.checkout.page.PaymentActivityViewModel
import com.taptap.payment.core.newOrder
import com.taptap.payment.iap.api.BillingFlowParams
import com.taptap.payment.iap.api.FinishPurchaseParams
import com.taptap.payment.iap.api.FinishPurchaseResponseListener
import com.taptap.payment.iap.api.ProductDetailsResponseListener
import com.taptap.payment.iap.api.PurchaseUpdatedListener
import com.taptap.payment.iap.api.PurchasesResponseListener
import com.taptap.payment.iap.api.QueryProductDetailsParams
import com.taptap.payment.iap.api.bean.ProductDetails
import com.taptap.payment.iap.api.bean.Purchase
import com.taptap.payment.iap.impl.TapTapIAPImpl
import com.taptap.payment.iap.net.IAPNet
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResponseCode.*
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.login.TapTapLogin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * TapTapIAP as TaptapUtils builds it, against the payment server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class TapTapIAPTest {

    /**
     * JUnit creates a new instance per test, so each test gets a new Host.
     */
    private val host = Host()
    /**
     * A getter, so TaptapUtils.tapTapIAP is read on every use; it throws while that is null.
     */
    private val iap get() = TaptapUtils.tapTapIAP!!

    private fun start() {
        TestServer.server
        TapPaymentConfig.enableLog = true
        host.start()
    }

    /** Runs the app until [answer] is there. */
    private fun <T : Any> await(answer: () -> T?): T {
        // The limits are 15 s; if the answer is still null afterwards, the `!!` below throws.
        host.settle(quietMs = 15_000, maxMs = 15_000, until = { answer() != null })
        return answer()!!
    }

    /**
     * Counts accumulate over the whole run, so tests compare the counts before and after an
     * action.
     */
    private fun httpLog(text: String) = ShadowLog.getLogsForTag("TapHttp").count { text in it.msg }

    private fun products(ids: List<String>): Triple<TapPaymentResponseCode, List<ProductDetails>, List<String>> {
        var answer: Triple<TapPaymentResponseCode, List<ProductDetails>, List<String>>? = null
        // Every id is asked for with product type "inapp".
        val products = ids.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType("inapp").build() }
        iap.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), object : ProductDetailsResponseListener {
            override fun onProductDetailsResponse(result: TapPaymentResult, productDetailsList: List<ProductDetails>?, unavailableProductIds: List<String>?) {
                // Null lists become empty, so the answer is non-null even when nothing is found.
                answer = Triple(result.responseCode, productDetailsList.orEmpty(), unavailableProductIds.orEmpty())
            }
        })
        return await { answer }
    }

    /**
     * The account id matches the one newOrder uses.
     */
    private fun billing(product: ProductDetails) = BillingFlowParams.newBuilder().setObfuscatedAccountId("9001")
        .setProductDetailsParams(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build()).build()

    private fun purchases(into: (TapPaymentResponseCode, Purchase?) -> Unit) = object : PurchaseUpdatedListener {
        override fun onPurchaseUpdated(result: TapPaymentResult, purchase: Purchase?) = into(result.responseCode, purchase)
    }

    /** Launches the billing flow; returns the listener's answer, as far as it came. */
    private fun buy(product: ProductDetails): () -> Pair<TapPaymentResponseCode, Purchase?>? {
        var answer: Pair<TapPaymentResponseCode, Purchase?>? = null
        // launchBillingFlow answers OK at once; the purchase result comes later through the
        // listener.
        assertEquals(OK, iap.launchBillingFlow(host.top!!, billing(product), purchases { r, p -> answer = r to p }).responseCode)
        // The lambda returns null until the listener has fired, which lets callers pass it
        // straight to await.
        return { answer }
    }

    /** The checkout page that [buy] opened, and its order. */
    private fun checkout(): Pair<PaymentActivity, TapTapCheckOutParams> {
        val before = host.top
        // Waits for a PaymentActivity that differs from what was on top before, so an older
        // checkout page does not count.
        host.settle(quietMs = 10_000, maxMs = 10_000, until = { host.top is PaymentActivity && host.top !== before })
        // The order comes from the checkout_params extra the page was started with.
        return (host.top as PaymentActivity).let { it to it.intent.getParcelableExtra<TapTapCheckOutParams>("checkout_params")!! }
    }

    private fun unfinished(): Pair<TapPaymentResponseCode, List<String>> {
        var answer: Pair<TapPaymentResponseCode, List<String>>? = null
        iap.queryUnfinishedPurchaseAsync(object : PurchasesResponseListener {
            override fun onQueryPurchasesResponse(result: TapPaymentResult, purchaseList: List<Purchase>?) {
                answer = result.responseCode to purchaseList.orEmpty().map { it.orderId }
            }
        })
        return await { answer }
    }

    private fun finish(id: String?, token: String): Pair<TapPaymentResponseCode, Purchase?> {
        var answer: Pair<TapPaymentResponseCode, Purchase?>? = null
        iap.finishPurchaseAsync(FinishPurchaseParams.newBuilder().setId(id).setPurchaseToken(token).build(), object : FinishPurchaseResponseListener {
            override fun onFinishPurchaseResponse(result: TapPaymentResult, purchase: Purchase?) { answer = result.responseCode to purchase }
        })
        return await { answer }
    }

    @Test
    fun a_queriesProductsAndBuysThroughTheCheckout() {
        start()
        TapTapLogin.logout()
        // gem_none is absent from the details and is reported as unavailable instead.
        val (found, details, unavailable) = products(listOf("gem_60", "gem_none"))
        assertEquals(OK, found)
        val gem = details.single()
        assertEquals(listOf("gem_60", "60 Gems", "¥6.00", 60000L, "${TestServer.server.baseUrl}/static/app_icon.png"),
            listOf(gem.productId, gem.name, gem.price.formatedPrice, gem.price.priceAmountMicros, gem.icon))
        assertEquals(listOf("gem_none"), unavailable)

        val requests = httpLog("GET ${TestServer.server.baseUrl}/iap/v1/products")
        // 150 ids in all: the two known products plus 148 unknown ones.
        val many = products(listOf("gem_60") + (1..148).map { "p$it" } + "gem_300")
        assertEquals(listOf("gem_60", "gem_300"), many.second.map { it.productId })
        assertEquals(148, many.third.size)
        // The larger query costs two product requests.
        assertEquals(requests + 2, httpLog("GET ${TestServer.server.baseUrl}/iap/v1/products"))

        // Missing product details and a null activity are both rejected synchronously with
        // DEVELOPER_ERROR.
        assertEquals(DEVELOPER_ERROR, iap.launchBillingFlow(host.top!!, BillingFlowParams.newBuilder().build(), null).responseCode)
        assertEquals(DEVELOPER_ERROR, TapTapIAPImpl().launchBillingFlow(null, billing(gem), null).responseCode)
        try {
            System.setProperty("tapsdk.login.answer", "cancel")
            assertEquals(LOGIN_CANCEL, await(buy(gem)).first)
            System.setProperty("tapsdk.login.answer", "fail")
            assertEquals(LOGIN_ERROR, await(buy(gem)).first)
        } finally {
            // Cleared in finally so the later buys, and other tests, do not get the forced login
            // answer.
            System.clearProperty("tapsdk.login.answer")
        }

        // the checkout reports OK (as its pay page does) for an order the server has paid
        val paid = buy(gem)
        val (paidPage, order) = checkout()
        // Sends the Succeed result straight to the page's view model; the server is marked paid
        // right after, and OK is expected only once the order reads as paid.
        ViewModelProvider(paidPage)[PaymentActivityViewModel::class.java]
            .sendCheckoutResult(CheckoutResult.Succeed(TapTapTransaction(order.transactionId!!, order.referenceOrderId)))
        TestServer.server.markPaid(order.referenceOrderId)
        val (result, purchase) = await(paid)
        assertEquals(OK, result)
        // A fresh purchase has state 1 and is not yet acknowledged; finishing it in b_ turns that
        // into state 0 and acknowledged.
        assertEquals(listOf(order.referenceOrderId, "gem_60", "9001", 1, false),
            listOf(purchase!!.orderId, purchase.itemId, purchase.accountId, purchase.purchaseState, purchase.isAcknowledged))

        val canceled = buy(gem)
        val canceledOrder = checkout().second.referenceOrderId
        // Tapping outside the sheet cancels it, and the order is then closed with exactly one
        // close request.
        host.tap("root")
        assertEquals(USER_CANCELED, await(canceled).first)
        val closed = "/order/v1/close {\"success\":true,\"data\":{\"id\":\"$canceledOrder\""
        host.settle(quietMs = 10_000, maxMs = 10_000, until = { httpLog(closed) == 1 })
        assertEquals(1, httpLog(closed))
    }

    @Test
    fun b_listsAndFinishesPaidPurchases() {
        start()
        TapTapLogin.logout()
        // While logged out the query succeeds with no purchases.
        assertEquals(OK to emptyList<String>(), unfinished())
        host.script("taptap_login")
        val paid = newOrder("gem_300").also { TestServer.server.markPaid(it.id) }
        val unpaid = newOrder("gem_60")
        unfinished().let { (result, ids) ->
            assertEquals(OK, result)
            // Only the paid order is listed as unfinished; the unpaid one is not.
            assertTrue(paid.id in ids && unpaid.id !in ids)
        }

        val (finished, purchase) = finish(paid.id, paid.purchaseToken!!)
        assertEquals(OK, finished)
        assertEquals(listOf(paid.id, 0, true), listOf(purchase!!.orderId, purchase.purchaseState, purchase.isAcknowledged))
        // A second finish of the same purchase gives BILLING_UNAVAILABLE; an unpaid order, a null
        // id or an empty token give ERROR.
        assertEquals(BILLING_UNAVAILABLE, finish(paid.id, paid.purchaseToken!!).first)
        assertEquals(ERROR, finish(unpaid.id, unpaid.purchaseToken!!).first)
        assertEquals(ERROR, finish(null, paid.purchaseToken!!).first)
        assertEquals(ERROR, finish(paid.id, "").first)
        assertFalse(paid.id in unfinished().second)
    }

    /** Orders.get asks again while the order is unpaid, up to its timeout; the checkout's OK then ends in ERROR. */
    @Test
    fun c_pollsTheOrderUntilPaidOrTimeout() {
        TestServer.server
        val order = newOrder()
        runBlocking {
            // While the order stays unpaid, get gives up after the 1500 ms limit with
            // ORDER_VERIFY_ERROR.
            val unpaid = IAPNet.Orders.get(order.id, 1500).exceptionOrNull() as PaymentException
            assertEquals(ErrorCode.ORDER_VERIFY_ERROR to "Confirm Purchase timeout", unpaid.code to unpaid.message)
            TestServer.server.markPaid(order.id)
            assertEquals(PurchaseInternalBean.State.PAID, IAPNet.Orders.get(order.id, 1500).getOrThrow().state)
        }
        var result: TapPaymentResponseCode? = null
        // An OK from the checkout for an order the server does not know still ends in ERROR.
        TapTapIAPImpl().handelResult(TapPaymentResult(OK), "order_none", purchases { r, _ -> result = r })
        assertEquals(ERROR, await { result })
    }
}
