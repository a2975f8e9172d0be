/*
 * Each test starts the host and launches a payment through PaymentManager in a GlobalScope
 * coroutine. It then drives the host with settle until the app-pay or web activity is on top, or
 * the Deferred completes. Outcomes come back as Result values, and failures are compared as the
 * PaymentException's code followed by its message. The Alipay answers that the native activity
 * logs are parsed from ShadowLog. A companion field carries Robolectric's clock from one test to
 * the next, so each pay comes more than 3 s after the previous test's.
 */
package com.taptap.payment.alipaycn

import android.net.Uri
import android.os.SystemClock
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.cocos.game.JSBridge
import com.ralretor.legion.host.Host
import com.ralretor.legion.host.TestServer
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.payments.PaymentManager
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.servicemanager.ServiceManager
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

/**
 * The Alipay China provider as ServiceManager serves it, paying through PaymentManager against the server
 * stand-in. Alipay's SDK calls its gateway through an HTTPS proxy on 127.0.0.1 that refuses, so it answers 4000.
 * Name order: the first test needs a provider that no payment has handed an activity yet.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@OptIn(DelicateCoroutinesApi::class)
class AlipayCNPaymentTest {

    private val host = Host()
    private lateinit var game: JSBridge

    @Before
    fun start() {
        // Creates the server and its proxy and API base properties before the host starts the
        // game.
        TestServer.server
        game = host.start()
        // Alipay's SDK answers 5000 (duplicate) to a pay within 3 s of its last one; the fake clock restarts each test.
        ShadowSystemClock.advanceBy(Duration.ofMillis(clock + 3000))
    }

    @After
    fun end() {
        // Saves where the clock ended, so that if this test stopped at 12,000 ms, the next @Before
        // advances by 15,000 ms.
        clock = SystemClock.elapsedRealtime()
    }

    /**
     * Runs the pay off the test thread so the test can drive the main looper while it waits; every
     * call uses reference "ref-1" and the same price.
     */
    private fun pay(method: String): Deferred<Result<TapTapTransaction>> = GlobalScope.async {
        val price = TapTapPriceBean(60000, "CNY", "¥6.00")
        PaymentManager.pay(TapTapPayInfoBean(game, null, "ref-1", PaymentBusinessType.DEFAULT, method,
            PaymentMethodBean.Type.CHECKOUT_PAYMENT, null, null, price, "60 Gems", null), listener)
    }

    private fun Deferred<Result<TapTapTransaction>>.outcome(): Result<TapTapTransaction> {
        // Settles the host until the Deferred is done; getCompleted throws IllegalStateException
        // if it is still running.
        host.settle(quietMs = 5000, until = { isCompleted })
        return getCompleted()
    }

    private fun Result<*>.error() = (exceptionOrNull() as PaymentException).let { "${it.code} ${it.message}" }

    /** What the app-pay activity logged for each Alipay answer: code to memo. */
    private fun answers() = ShadowLog.getLogsForTag("AlipayCNNativeActivityLog")
        .mapNotNull { Regex("alipaycn result code: (.*), msg:(.*)").find(it.msg)?.destructured?.let { (code, memo) -> code to memo } }

    /**
     * Reads the app's string resource, so the expected messages follow whatever the resources
     * hold.
     */
    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun absentParamsActivityOrderOrKnownMethodFailThePayment() = runBlocking {
        // Picks the Alipay China provider among ServiceManager's IPayment services; single fails
        // if there is none or more than one.
        val alipay = ServiceManager.getServices(IPayment::class.java).single { it.provider == AlipayCNPayment.PROVIDER }
        // Calls processPayment on the provider directly, skipping PaymentManager, with params
        // parsed as JSON or passed as null.
        suspend fun error(method: String, params: String?) = alipay.processPayment(TapTapTransaction("txn_0", "ref-0"),
            ProcessPaymentParamsBean(method, PaymentMethodBean.Type.CHECKOUT_PAYMENT, null, params?.let(Json::parseToJsonElement))).error()

        // The checks run in this order: a missing order is reported before a missing activity, so
        // the second call fails on the activity until register(game) supplies one.
        assertEquals("PAYMENT_FAILED orderInfo is null", error("alipay_cn_app", null))
        assertEquals("PAYMENT_FAILED activity is null", error("alipay_cn_app", """{"order_str":"a=1"}"""))
        alipay.register(game)
        assertEquals("PAYMENT_FAILED app orderInfoStr is null", error("alipay_cn_app", "{}"))
        assertEquals("PAYMENT_FAILED h5 orderUrl is null", error("alipay_cn_wap", """{"order_str":"a=1"}"""))
        // alipay_cn_qr is neither the app nor the wap method, so even a valid order_url is
        // rejected.
        assertEquals("PAYMENT_FAILED unknown payment method", error("alipay_cn_qr", """{"order_url":"https://a"}"""))
    }

    @Test
    fun appPayRunsAlipaysPayTaskWithTheOrderAndFailsWithItsMemo() {
        val payment = pay("alipay_cn_app")
        // The native activity's intent carries the order string that the server built for this
        // transaction.
        host.settle(until = { host.top is AlipayCNNativeActivity })
        val order = host.top!!.intent.getStringExtra(AlipayCNNativeActivity.EXTRA_APP_PAY_ORDER_INFO)!!
        // The order itself is passed as the assertion message, so a mismatch shows the actual
        // string.
        assertTrue(order, order.matches(Regex("out_trade_no=txn_\\w+&total_amount=60000&subject=Legion")))

        val error = payment.outcome().error()
        // Exactly one answer must be logged; through the refusing proxy it is 4000, and the
        // failure message is that answer's memo.
        val (code, memo) = answers().single()
        assertEquals("4000", code)
        assertEquals("PAYMENT_FAILED $memo", error)
    }

    @Test
    fun appPayReportsWhenTheAppReturnsToTheForegroundWithoutAnAnswer() {
        // A loopback socket on a free port that accepts connections and never replies, so Alipay's
        // SDK is still waiting while the app leaves and comes back.
        val gateway = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val held = mutableListOf<Socket>()
        // The loop ends when the gateway closes: accept then throws, and runCatching swallows the
        // exception.
        val acceptor = thread { runCatching { while (true) held += gateway.accept() } }
        System.setProperty("https.proxyPort", "${gateway.localPort}")
        val payment = pay("alipay_cn_app")
        host.settle(until = { host.top is AlipayCNNativeActivity })
        val transaction = host.top!!.intent.getStringExtra(AlipayCNNativeActivity.EXTRA_APP_PAY_ORDER_INFO)!!
            .substringAfter("out_trade_no=").substringBefore("&")
        // Marking the transaction paid on the server lets the check on coming back find it paid.
        TestServer.server.markPaid(transaction)

        // Leaving and returning to the app makes the payment check its result without any answer
        // from Alipay.
        host.leave()
        host.comeBack()
        assertEquals(transaction, payment.outcome().getOrThrow().transactionId)
        // No answer has been logged yet, which proves the success came from the
        // return-to-foreground path.
        assertTrue(answers().isEmpty())

        // Closing the gateway and then the held sockets ends the SDK's pending call, and settling
        // until its answer is logged keeps it from spilling into the next test.
        gateway.close()
        acceptor.join()
        held.forEach(Socket::close)
        host.settle(until = { answers().isNotEmpty() })
    }

    @Test
    fun resultCodesMapToSuccessCancelNetworkErrorOrFailureWithTheMessage() {
        // payV2 and the H5 interceptor answer only 4000 here (the pay tests), so the others go to paramsPayResult.
        val reported = mutableListOf<String>()
        // Keeps the pending callback and installs a recorder for the run; the finally block puts
        // the original back so later tests see it.
        val waiting = alipayCNResultCallback
        alipayCNResultCallback = object : AlipayCNResultInternalCallback {
            override fun onResult(result: Throwable?) {
                reported += (result as PaymentException?)?.let { "${it.code} ${it.message}" } ?: "ok"
            }
        }
        try {
            listOf(Robolectric.buildActivity(AlipayCNNativeActivity::class.java).get(),
                Robolectric.buildActivity(AlipayCNWebActivity::class.java).get()).forEach { activity ->
                val map = activity.javaClass.getDeclaredMethod("paramsPayResult", String::class.java, String::class.java)
                    .apply { isAccessible = true }
                // Calls each activity's private paramsPayResult by reflection. 9000, 8000 and 6004
                // become success, 6001 a cancel and 6002 a network error. Any other code,
                // including null, becomes a failure carrying the memo.
                listOf("9000", "8000", "6004", "6001", "6002", null).forEach { map.invoke(activity, it, "memo") }
            }
        } finally {
            alipayCNResultCallback = waiting
        }
        val each = listOf("ok", "ok", "ok", "PAYMENT_CANCEL " + string(R.string.page_purchase_on_payment_canceled),
            "NETWORK_ERROR " + string(R.string.page_purchase_on_network_error), "PAYMENT_FAILED memo")
        // Both activities map codes identically, so the same six results appear twice, first from
        // the native activity, then from the web one.
        assertEquals(each + each, reported)
    }

    @Test
    fun wapPayLoadsTheOrderPageAndFailsWithTheInterceptedPaysAnswer() {
        val payment = pay("alipay_cn_wap")
        host.settle(until = { host.top is AlipayCNWebActivity })
        val web = host.top!!.findViewById<WebView>(R.id.web_view)
        val page = shadowOf(web).lastLoadedUrl
        // The web activity loads the server's wap page, with out_trade_no naming the transaction.
        assertTrue(page, page.startsWith(TestServer.server.baseUrl + "/alipay/wap?out_trade_no=txn_"))

        // Feeding the Alipay cashier URL into the web client makes the activity intercept it, and
        // the payment then fails with the network-error message.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, ALIPAY_PAY_PAGE)
        assertEquals("PAYMENT_FAILED " + string(R.string.page_purchase_on_network_error), payment.outcome().error())
    }

    @Test
    fun wapPayOpensOtherLinksOutsideAndSucceedsWhenTheUserComesBack() {
        val payment = pay("alipay_cn_wap")
        host.settle(until = { host.top is AlipayCNWebActivity })
        val web = host.top!!.findViewById<WebView>(R.id.web_view)
        val page = shadowOf(web).lastLoadedUrl
        // Takes everything after out_trade_no= as the transaction id, which holds while it is the
        // URL's last parameter.
        val transaction = page.substringAfter("out_trade_no=")

        // Any other link goes out as a VIEW intent to another app, while the web view stays on the
        // order page.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://example.com/help")
        host.settle(until = { host.otherApps.isNotEmpty() })
        assertTrue(host.otherApps.single(), "action=android.intent.action.VIEW data=https://example.com/help" in host.otherApps.single())
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        TestServer.server.markPaid(transaction)
        // The transaction is already marked paid, so coming back completes the payment with it.
        host.comeBack()
        assertEquals(transaction, payment.outcome().getOrThrow().transactionId)
    }

    @Test
    fun wapPayOutlivesAFailedImageAndALinkNoAppOpensAndBackCancels() {
        val payment = pay("alipay_cn_wap")
        host.settle(until = { host.top is AlipayCNWebActivity })
        val web = host.top!!.findViewById<WebView>(R.id.web_view)
        // An error on a subresource, not the main frame, must not end the payment.
        shadowOf(web).webViewClient.onReceivedError(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(TestServer.server.baseUrl + "/logo.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, null)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "nosuchapp://pay")
        host.settle()
        // Neither failure closed the page or completed the payment.
        assertTrue(host.top is AlipayCNWebActivity && !payment.isCompleted)

        // Back on the web page ends the payment as a user cancel.
        host.back()
        assertEquals("PAYMENT_CANCEL " + string(R.string.page_purchase_on_payment_canceled), payment.outcome().error())
    }

    private companion object {
        /** The fake clock at the end of the last test. */
        var clock = 0L

        /**
         * A URL in the shape of the Alipay cashier page, used to trigger the web client's
         * interception.
         */
        const val ALIPAY_PAY_PAGE = "https://mclient.alipay.com/cashier/mobilepay.htm" +
            "?alipay_exterface_invoke_assign_target=invoke_1&alipay_exterface_invoke_assign_sign=_1"

        /**
         * The callbacks do nothing; tests read each outcome from the Deferred's Result instead.
         */
        val listener = object : TapTapPaymentListener {
            override fun onCreated(transaction: TapTapTransaction) {}
            override fun onProcess(transaction: TapTapTransaction) {}
            override fun onSuccess(transaction: TapTapTransaction) {}
            override fun onFailure(transaction: TapTapTransaction?, exception: PaymentException) {}
        }
    }
}
