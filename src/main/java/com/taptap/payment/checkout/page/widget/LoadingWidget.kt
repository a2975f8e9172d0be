/*
 * Covers a page with a spinner while loading and a retry text on failure, and hides itself when
 * done. switchState is the one place where the state and the child views change. The click
 * listener reads that state, so the retry listener runs only while Failed.
 */
package com.taptap.payment.checkout.page.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.taptap.payment.checkout.R

/**
 * Covers the page while it loads; on failure it shows a message, and a tap on it retries.
 */
class LoadingWidget @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : FrameLayout(context, attributeSet) {

    enum class PageState { Loading, Completed, Failed }

    private val progressView = ProgressBar(context)
    private val failedView = TextView(context).apply {
        setText(R.string.tc_loading_failed_retry)
        gravity = Gravity.CENTER
    }
    private var state = PageState.Loading
    private var retryListener: (() -> Unit)? = null

    init {
        val center = Gravity.CENTER
        // Both children sit centred on top of each other, and switchState keeps at most one of
        // them visible.
        addView(progressView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, center))
        addView(failedView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, center))
        setOnClickListener {
            if (state == PageState.Failed) {
                retryListener?.invoke()
            }
        }
        // Both children are visible after addView, so applying Loading here hides the failure text
        // from the start.
        switchState(PageState.Loading)
    }

    fun setRetryListener(listener: () -> Unit) {
        retryListener = listener
    }

    fun switchState(state: PageState) {
        this.state = state
        visibility = if (state == PageState.Completed) GONE else VISIBLE
        progressView.visibility = if (state == PageState.Loading) VISIBLE else GONE
        failedView.visibility = if (state == PageState.Failed) VISIBLE else GONE
    }
}
