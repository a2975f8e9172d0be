/*
 * Shows a web page with a close button and a title, both taken from intent extras stored under the
 * companion keys. onCreate removes the window title, inflates the layout, makes the close button
 * finish the activity, and loads the URL only when it is non-empty. The back key first walks the
 * WebView history and falls through to default handling once nothing is left to go back to;
 * onDestroy destroys the WebView.
 */
package com.taptap.payment.checkout.page.checkout

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Window
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.taptap.payment.checkout.R

internal class PaymentWebViewActivity : Activity() {

    /**
     * These lazy lookups resolve on first access, so they must not be touched before
     * setContentView has run.
     */
    private val closeView: ImageView by lazy { findViewById(R.id.close) }
    private val titleView: TextView by lazy { findViewById(R.id.title) }
    private val webView: WebView by lazy { findViewById(R.id.web_view) }

    private val intentTitle: String? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(INTENT_PARAMS_TITLE)
    }
    private val intentUrl: String? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(INTENT_PARAMS_URL)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must be called before any content is set, which is why it runs
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        val view =
            LayoutInflater.from(this).inflate(R.layout.tc_activity_payment_webview, null)
        setContentView(view)

        closeView.setOnClickListener { finish() }
        titleView.text = intentTitle
        if (!TextUtils.isEmpty(intentUrl)) {
            // The empty fallback only satisfies the type, since the isEmpty check has already
            // excluded null.
            webView.loadUrl(intentUrl ?: "")
        }
        requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
        webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.javaScriptEnabled = true
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }

    public override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    internal companion object {
        const val INTENT_PARAMS_TITLE: String = "intent_params_title"
        const val INTENT_PARAMS_URL: String = "intent_params_url"
    }

}
