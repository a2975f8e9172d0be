/*
 * Shows the Alipay H5 payment page in a transparent WebView and turns its outcome into a single
 * report through alipayCNResultCallback before closing. Every navigation is first offered to
 * PayTask.payInterceptorWithUrl. If the SDK takes the URL, paramsPayResult maps the result code it
 * later returns; otherwise the URL goes to another app through ACTION_VIEW. After such a handoff,
 * returning to this page reports success, while a main-frame load error reports a network error
 * and being destroyed reports a cancel. Each report passes through returnResult, which also
 * finishes the activity.
 */
package com.taptap.payment.alipaycn

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alipay.sdk.app.H5PayCallback
import com.alipay.sdk.app.PayTask
import com.alipay.sdk.util.H5PayResultModel
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.servicemanager.ServiceManager
import kotlin.LazyThreadSafetyMode

internal class AlipayCNWebActivity : Activity() {

  private var webView: WebView? = null

  /**
   * Created on first use, after the activity exists, because PayTask takes the activity as its
   * argument.
   */
  private val payTask: PayTask by lazy(LazyThreadSafetyMode.NONE) {
    PayTask(this)
  }

  private val techTrack: ITapPayTechTrack? by lazy {
    ServiceManager.getService(ITapPayTechTrack::class.java)
  }

  /**
   * Set only after an outside app has accepted a link; onResume then treats coming back to this
   * page as success.
   */
  private var isGotoWeb = false

  /**
   * Returns true when the SDK takes over the URL, and its result arrives later through
   * onPayResult. A null model gives a null code, which falls to the else branch of
   * paramsPayResult.
   */
  private fun getCanInterceptedPay(url: String): Boolean {
    return payTask.payInterceptorWithUrl(url, true, object : H5PayCallback {
      override fun onPayResult(payResult: H5PayResultModel?) {
        paramsPayResult(payResult?.resultCode, getString(R.string.page_purchase_on_network_error))
      }
    })
  }

  /**
   * BROWSABLE limits matches to activities that accept links opened from a browser. isGotoWeb is
   * set only after startActivity returns without throwing.
   */
  private fun loadUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    intent.addCategory(Intent.CATEGORY_BROWSABLE)
    try {
      startActivity(intent)
      isGotoWeb = true
    } catch (e: ActivityNotFoundException) {
      // No app handles the link, so the page stays as it is.
    }
  }

  /**
   * Example: 9000, 6004 and 8000 give no error and therefore success; 6001 gives PAYMENT_CANCEL;
   * 6002 gives NETWORK_ERROR; any other code, or null, gives PAYMENT_FAILED with errorMsg. The
   * only caller passes the network-error string as errorMsg, so that text is both tracked and used
   * as the failure message.
   */
  private fun paramsPayResult(status: String?, errorMsg: String?) {
    val error: PaymentException? = when (status) {
      "9000" -> {
        null
      }
      "6001" -> {
        techTrack?.setPaymentDurationEndType("alipay_cn_pay_cancel", errorMsg ?: "")
        PaymentException(ErrorCode.PAYMENT_CANCEL, getString(R.string.page_purchase_on_payment_canceled))
      }
      "6002" -> {
        techTrack?.setPaymentDurationEndType("alipay_cn_pay_failed", errorMsg ?: "")
        PaymentException(ErrorCode.NETWORK_ERROR, getString(R.string.page_purchase_on_network_error))
      }
      "6004", "8000" -> {
        null
      }
      else -> {
        techTrack?.setPaymentDurationEndType("alipay_cn_pay_failed", errorMsg ?: "")
        PaymentException(ErrorCode.PAYMENT_FAILED, errorMsg ?: getString(R.string.page_purchase_on_payment_failed))
      }
    }
    returnResult(error)
  }

  /**
   * Sends the outcome before finish, so it comes ahead of the cancel report that onDestroy sends
   * afterwards.
   */
  private fun returnResult(error: Throwable?) {
    alipayCNResultCallback?.onResult(error)
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    setContentView(R.layout.activity_alipay_web)

    val orderUrl = intent.getStringExtra(EXTRA_ALIPAY_PAY_URL)

    // A missing URL fails at once and finishes the activity without setting up the WebView.
    if (orderUrl.isNullOrEmpty()) {
      returnResult(
        PaymentException(
          ErrorCode.PAYMENT_FAILED,
          getString(R.string.page_purchase_on_payment_failed)
        )
      )
      return
    }

    webView = findViewById(R.id.web_view)

    webView?.apply {
      setBackgroundColor(Color.TRANSPARENT) // 背景透明
      // A wide viewport combined with overview mode scales the page to fit the screen width.
      getSettings().setUseWideViewPort(true)
      getSettings().setLoadWithOverviewMode(true)
      webView?.getSettings()?.setJavaScriptEnabled(true)
      webView?.loadUrl(orderUrl)

      webViewClient = object : WebViewClient() {
        // Returning true stops the WebView from loading any link itself, so each link goes either
        // to the Alipay SDK or to an outside app. A null request URL becomes an empty string.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
          val url = request?.url?.toString() ?: ""
          if (!getCanInterceptedPay(url)) {
            this@AlipayCNWebActivity.loadUrl(url)
          }
          return true
        }

        override fun onReceivedError(
          view: WebView,
          request: WebResourceRequest,
          error: WebResourceError?
        ) {
          super.onReceivedError(view, request, error)
          // A failed image or script of the page does not end the payment; only the page itself does.
          if (!request.isForMainFrame) return
          returnResult(
            PaymentException(
              ErrorCode.NETWORK_ERROR,
              getString(R.string.page_purchase_on_network_error)
            )
          )
        }

        // Older WebView versions call this String overload instead of the request one, and links
        // are routed the same way.
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
          if (!getCanInterceptedPay(url ?: "")) {
            this@AlipayCNWebActivity.loadUrl(url ?: "")
          }
          return true
        }

        // This deprecated overload has no main-frame flag, so any error it reports ends the
        // payment.
        override fun onReceivedError(
          view: WebView,
          errorCode: Int,
          description: String?,
          failingUrl: String?
        ) {
          super.onReceivedError(view, errorCode, description, failingUrl)
          returnResult(
            PaymentException(
              ErrorCode.NETWORK_ERROR,
              getString(R.string.page_purchase_on_network_error)
            )
          )
        }
      }
    }
  }

  /**
   * isChangingConfigurations is true during recreation, such as rotation, so no cancel is sent
   * while the page is rebuilt.
   */
  override fun onDestroy() {
    super.onDestroy()
    // Back, or the system ending the page, before any result is a cancel; an earlier result stays.
    if (!isChangingConfigurations) alipayCNResultCallback?.onResult(
      PaymentException(ErrorCode.PAYMENT_CANCEL, getString(R.string.page_purchase_on_payment_canceled))
    )
  }

  /**
   * After a link has been handed to an outside app, coming back here counts as success, and this
   * check runs on every resume once isGotoWeb is set.
   */
  override fun onResume() {
    super.onResume()

    if (isGotoWeb) {
      returnResult(null)
    }
  }

  companion object {
    /**
     * The key under which AlipayCNPayment puts the order URL on the intent and onCreate reads it
     * back.
     */
    const val EXTRA_ALIPAY_PAY_URL = "alipayurl"
  }
}
