/*
 * Opens the checkout through TapTapCheckOut with a fixed order and an image engine that returns no
 * bitmap. It records every response code passed to the callback and inspects the PaymentActivity's
 * views by their text. The tests cover login cancel, listing, expanding and selecting methods, the
 * cancel paths, load failure and retry, and the legal links that depend on region. The last test
 * emits UI states straight into the page's collector. System properties switch the login answer
 * and the API base, and finally blocks restore them.
 */
package com.taptap.payment.checkout

import android.graphics.Bitmap
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.ralretor.legion.host.Host
import com.ralretor.legion.host.PaymentServer
import com.ralretor.legion.host.TestServer
import com.taptap.payment.checkout.api.TapCheckResultCallback
import com.taptap.payment.checkout.api.TapImageEngine
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.checkout.page.checkout.CheckOutPage
import com.taptap.payment.checkout.page.checkout.CheckOutPageViewModel.UIState
import com.taptap.payment.checkout.page.checkout.PaymentWebViewActivity
import com.taptap.payment.checkout.page.checkout.UiStateCollector
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResponseCode.ERROR
import com.taptap.payment.protocol.bean.TapPaymentResponseCode.LOGIN_CANCEL
import com.taptap.payment.protocol.bean.TapPaymentResponseCode.USER_CANCELED
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.login.TapTapLogin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The checkout sheet as TapTapCheckOut opens it from the game, on a phone tall enough for all five rows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CheckOutPageTest {

    /**
     * Reading the server first sets its properties before the host starts the game on the next
     * line.
     */
    private val server = TestServer.server
    private val host = Host()
    private val game = host.start()
    private val results = mutableListOf<TapPaymentResponseCode>()

    /**
     * The checkout page is the primary navigation fragment in the child manager of the activity's
     * first fragment; the cast fails if another page is in front.
     */
    private val page get() = (host.top as PaymentActivity).supportFragmentManager.fragments[0]
        .childFragmentManager.primaryNavigationFragment as CheckOutPage

    private fun open() {
        // Counting results beforehand lets settle stop on a new result, such as a login cancel,
        // rather than on an earlier one.
        val before = results.size
        val price = TapTapPriceBean(60000, "CNY", "¥6.00")
        val params = TapTapCheckOutParams("order_1", PaymentBusinessType.IAP, "", TapTapGoodsDetail("60 Gems", "gems", price),
            "account", "gems", price, "txn_1")
        TapTapCheckOut.Builder().params(params).imageEngine(object : TapImageEngine {
            // Answers at once with no bitmap, so image loading never holds up the page.
            override fun loadImage(url: String, callback: (Bitmap?) -> Unit) = callback(null)
        }).build()!!.open(game, object : TapCheckResultCallback {
            override fun onCheckResultUpdated(result: TapPaymentResult, transaction: TapTapTransaction?) {
                results += result.responseCode
            }
        })
        // Stops once the methods appear, the retry text appears, or a new result arrives.
        host.settle(until = { shown("Alipay") || shown(RETRY) || results.size > before })
    }

    private fun shown(text: String) = host.screen().contains(text)

    private fun checked(text: String): Boolean {
        val views = arrayListOf<View>()
        host.top!!.window.decorView.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT)
        // Walks from the row's label two parents up to the row and reads its check_channel view's
        // selected state; first throws if no view's text matches exactly.
        return (views.first { (it as TextView).text == text }.parent.parent as View).findViewById<View>(R.id.check_channel).isSelected
    }

    @Test
    fun loginIsAskedFirstAndItsCancelIsReported() {
        TapTapLogin.logout()
        // Makes the login answer with a cancel; the finally block clears it so later tests log in
        // normally.
        System.setProperty("tapsdk.login.answer", "cancel")
        try {
            open()
            // Settles once more so that any page appearing late would still be caught by the
            // checks below.
            host.settle()
        } finally {
            System.clearProperty("tapsdk.login.answer")
        }
        assertEquals(listOf(LOGIN_CANCEL), results)
        assertFalse(shown("Alipay"))
    }

    @Test
    fun methodsLoadViewAllExpandsTappingSelectsAndCloseCancels() {
        open()
        assertTrue(shown("Alipay") && shown("Alipay (web)") && shown("View all payment methods"))
        // UPI is one of the methods hidden behind "View all payment methods" until it is tapped.
        assertFalse(shown("UPI"))
        assertTrue(checked("Alipay"))

        host.tap("View all payment methods")
        assertTrue(shown("UPI") && shown("Net banking"))
        assertFalse(shown("View all payment methods"))
        // A tap on Net banking leaves Alipay selected, while a tap on UPI moves the selection.
        host.tap("Net banking")
        assertTrue(checked("Alipay"))
        host.tap("UPI")
        assertTrue(checked("UPI"))
        assertFalse(checked("Alipay"))
        // Pay is enabled once a method is selected.
        assertTrue(host.top!!.findViewById<View>(R.id.pay).isEnabled)

        host.tap("close")
        assertEquals(listOf(USER_CANCELED), results)
        assertFalse(host.top is PaymentActivity)
    }

    @Test
    fun backAndATapOutsideCancel() {
        open()
        host.back()
        assertEquals(listOf(USER_CANCELED), results)
        assertFalse(host.top is PaymentActivity)
        open()
        // A tap on the sheet's root, outside its content, cancels just as back does.
        host.tap("root")
        assertEquals(listOf(USER_CANCELED, USER_CANCELED), results)
        assertFalse(host.top is PaymentActivity)
    }

    @Test
    fun aFailedLoadOffersRetryAndReportsAllButNetworkErrors() {
        // A server started and then closed leaves a base URL that refuses connections, which the
        // page sees as a network error.
        val stopped = PaymentServer().start().apply { close() }
        try {
            System.setProperty("tapsdk.api.base", stopped.baseUrl)
            open()
            assertTrue(shown(RETRY))
            // A network failure only shows the retry text; nothing reaches the callback.
            assertEquals(emptyList<TapPaymentResponseCode>(), results)

            // An unknown path on the live server fails in a way other than a network error, so it
            // is reported as ERROR and retry is still shown.
            System.setProperty("tapsdk.api.base", server.baseUrl + "/unknown")
            host.tap(RETRY)
            host.settle(until = { results.isNotEmpty() })
            assertTrue(shown(RETRY))
            assertEquals(listOf(ERROR), results)
        } finally {
            // Restores the real base URL so that the last retry loads the methods.
            System.setProperty("tapsdk.api.base", server.baseUrl)
        }
        host.tap(RETRY)
        host.settle(until = { shown("Alipay") })
        assertTrue(shown("Alipay"))
    }

    @Test
    fun termsAndRefundLinksOpenTheirPagesOnlyOutsideChina() {
        open()
        // In the CN region the terms line is hidden.
        assertEquals(View.GONE, host.top!!.findViewById<View>(R.id.terms).visibility)
        host.back()

        // Switches to the global region for this test only; the finally block sets CN back for the
        // others.
        TapCheckoutStarter.region = RegionType.GLOBAL
        try {
            open()
            val terms = host.top!!.findViewById<TextView>(R.id.terms)
            val text = terms.text as Spanned
            val links = text.getSpans(0, text.length, ClickableSpan::class.java)
            val titles = links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }
            assertEquals(listOf("Terms of Service", "Refund Policy"), titles)
            // The link spans come in the same order as the URL constants, so each span is checked
            // against its own page.
            for ((i, url) in listOf(CheckOutPage.TDS_URL, CheckOutPage.REFUND_POLICY_URL).withIndex()) {
                links[i].onClick(terms)
                host.settle()
                val web = host.top as PaymentWebViewActivity
                assertEquals(titles[i], web.findViewById<TextView>(R.id.title).text.toString())
                assertEquals(url, shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
                // Closing the web page returns to the checkout activity.
                host.tap("close")
                assertTrue(host.top is PaymentActivity)
            }
        } finally {
            TapCheckoutStarter.region = RegionType.CN
        }
    }

    @Test
    fun uiStatesDriveTheLoadingWidgetTheRestoredListAndAFreshListWithoutSelection() {
        open()
        // The view comes back after another page, as it does from the pay page: still one collector.
        val shown = page
        // Detaching and reattaching rebuilds the page's view; the subscription count of 1 below
        // shows that the rebuilt view did not add a second collector.
        shown.parentFragmentManager.beginTransaction().detach(shown).commitNow()
        shown.parentFragmentManager.beginTransaction().attach(shown).setPrimaryNavigationFragment(shown).commitNow()
        host.settle()
        assertEquals(1, page.viewModel.pageSate.subscriptionCount.value)
        val saved = page.viewModel.savedRestoreData
        // Rebuilds each method wrapper from its method alone, giving the same list with nothing
        // selected.
        val fresh = saved.map { if (it is PaymentMethodWrapper) PaymentMethodWrapper(it.paymentMethod) else it }
        // A fresh collector for the page, so states reach it directly without going through the
        // view model.
        val collector = UiStateCollector(page)
        runBlocking { collector.emit(UIState.Loading) }
        assertTrue(page.loadingWidget!!.isShown)
        // A network-error failure shows retry and reports nothing to the callback.
        runBlocking { collector.emit(UIState.Failed(PaymentException(ErrorCode.NETWORK_ERROR, "offline"))) }
        host.settle()
        assertTrue(shown(RETRY))
        assertEquals(emptyList<TapPaymentResponseCode>(), results)
        // An empty Success falls back to savedRestoreData, so the adapter shows as many items as
        // were saved.
        runBlocking { collector.emit(UIState.Success(emptyList())) }
        assertFalse(page.loadingWidget!!.isShown)
        assertEquals(saved.size, page.paymentMethodAdapter.itemCount)

        // With the saved data cleared, the next Success shows the given list; since it has no
        // selection, Pay is disabled and nothing is checked until a tap.
        saved.clear()
        runBlocking { collector.emit(UIState.Success(fresh)) }
        host.settle()
        val pay = host.top!!.findViewById<View>(R.id.pay)
        assertFalse(pay.isEnabled || checked("Alipay"))
        host.tap("Alipay (web)")
        assertTrue(pay.isEnabled && checked("Alipay (web)"))
    }

    private companion object {
        /**
         * Must match the page's retry text exactly, because open and shown look views up by it.
         */
        const val RETRY = "Could not load the payment methods. Tap to retry."
    }
}
