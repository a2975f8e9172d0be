/*
 * Fragment that runs one checkout payment and shows its progress, success or failure. When the
 * view is created it asks PayPageViewModel to pay, then listens for purchase status events;
 * updatePurchaseState sends each event to a handler. Each handler logs tracking, swaps which of
 * the three view groups is visible, and sends a CheckoutResult to the activity's shared view
 * model. The activity closes only after the view model has saved a success or error status: on
 * success a 2000 ms countdown closes it automatically, otherwise the user closes it with back,
 * close or got-it.
 */
package com.taptap.payment.checkout.page.pay

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.net.entity.PurchaseStatusEnum
import com.taptap.payment.checkout.page.PaymentActivityViewModel
import com.taptap.payment.checkout.page.base.BaseFragment
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.error.toErrorText
import com.taptap.payment.protocol.utils.safeRun
import com.taptap.sdk.core.DBService
import com.taptap.sdk.core.TapTapPurchasedEvent
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PayPage : BaseFragment(R.layout.tc_page_payment_result) {
    /**
     * Null when no Stripe service is registered; the Stripe card tracking in the handlers is then
     * skipped.
     */
    private val stripeCapacity: IStripeCapacity? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ServiceManager.getService(IStripeCapacity::class.java)
    }
    /**
     * Null when no DBService is registered; the purchase event in handelSucceed is then not
     * recorded.
     */
    private val dbService: DBService? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ServiceManager.getService(DBService::class.java)
    }
    /**
     * Read from the fragment arguments on first access; null if the arguments or the key are
     * missing.
     */
    private val checkOutParams by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<TapTapCheckOutParams>("checkout_params")
    }
    private val paymentMethod by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<PaymentMethodBean>("payment_method")
    }
    /**
     * Scoped to this fragment, so the first access also reads checkOutParams to build the factory.
     */
    private val viewModel: PayPageViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(this, PayPageViewModel.Factory(checkOutParams)).get(
            PayPageViewModel::class.java
        )
    }

    /**
     * Shared with the host activity; every checkout result leaves this page through it.
     */
    private val activityViewModel by activityViewModels<PaymentActivityViewModel>()

    // ui
    private var rootView: View? = null
    /**
     * View references stay null until initView runs; all later use is null-safe.
     */
    private var paySucceedView: LottieAnimationView? = null
    private var closeView: ImageView? = null
    private var gotItView: TextView? = null
    private var errorTextView: TextView? = null

    private var progressGroup: View? = null
    private var succeedGroup: View? = null
    private var errorGroup: View? = null

    private var progress: LottieAnimationView? = null

    /**
     * requireContext throws if the fragment is no longer attached when a confirming status
     * arrives.
     */
    private fun confirmPaymentResult(
        transaction: TapTapTransaction?,
        method: PaymentMethodBean,
    ) {
        viewModel.confirm(requireContext(), transaction, method)
    }

    /**
     * A null error, or any error that is not a PaymentException, is treated as NETWORK_ERROR for
     * tracking, text and result code.
     */
    private fun handelError(error: Throwable?, channel: PaymentMethodBean?) {
        CheckOutBusinessTrack.StatusPage.viewState("payment_failed_dialog")
        refreshFailedUI(error)
        val type: ErrorCode = if (error is PaymentException) {
            error.code
        } else {
            ErrorCode.NETWORK_ERROR
        }
        stripeCapacity?.let {
            if (it.isStripePaymentMethod(channel?.method)) {
                CheckOutBusinessTrack.StatusPage.addCardResult(false, type.name)
            }
        }
        CheckOutBusinessTrack.StatusPage.paymentResult(
            channel?.method ?: "",
            false,
            type.name
        )
        errorTextView?.text = type.toErrorText(error?.message, requireContext())

        // USER_CANCELED is reported as Cancel; every other code becomes Failed with the error
        // message, or an empty string if there is none.
        val responseCode = type.to()
        if (responseCode.value == TapPaymentResponseCode.USER_CANCELED.value) {
            sendCheckoutResult(
                CheckoutResult.Cancel()
            )
        } else {
            sendCheckoutResult(
                CheckoutResult.Failed(
                    responseCode,
                    error?.message ?: ""
                )
            )
        }
    }

    /**
     * Reached for both Init and PurchaseProcessing.
     */
    private fun handelProgressing() {
        CheckOutBusinessTrack.StatusPage.viewState("payment_loading_dialog")
        refreshProgressionUI()
    }

    /**
     * The result is sent before the purchase is tracked, and the countdown starts the automatic
     * close through delayFinish.
     */
    private fun handelSucceed(transaction: TapTapTransaction, channel: PaymentMethodBean) {
        CheckOutBusinessTrack.StatusPage.viewState("payment_successful_dialog")
        stripeCapacity?.let {
            if (it.isStripePaymentMethod(channel.method)) {
                CheckOutBusinessTrack.StatusPage.addCardResult(true, "")
            }
        }
        CheckOutBusinessTrack.StatusPage.paymentResult(
            channel.method ?: "",
            true,
            ""
        )
        refreshSucceedUI()
        viewModel.startCountDown(2000)
        sendCheckoutResult(CheckoutResult.Succeed(transaction))

        // A missing price counts as 0. Dividing the Long by a Double gives a fraction, e.g. 19900
        // becomes 1.99.
        val value = transaction.price?.amount ?: 0L
        dbService?.trackPaymentPurchase(
            TapTapPurchasedEvent(
                transaction.transactionId,
                transaction.referenceOrderId,
                value / 10000.toDouble(),
                transaction.price?.currency,
                "TapTapPayment",
                null
            )
        )
    }

    private fun initView(view: View) {
        rootView = view.findViewById(R.id.root)
        paySucceedView = view.findViewById(R.id.pay_succeed)
        closeView = view.findViewById(R.id.close)
        gotItView = view.findViewById(R.id.got_it)
        errorTextView = view.findViewById(R.id.error_text)
        progressGroup = view.findViewById(R.id.progress_group)
        succeedGroup = view.findViewById(R.id.succeed_group)
        errorGroup = view.findViewById(R.id.error_group)

        progress = view.findViewById(R.id.progress)

        // Tied to the view lifecycle, so the callback is removed with the view. It is created
        // enabled, so it takes every back press, and paymentFinish ignores presses until a
        // terminal status is saved.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    paymentFinish()
                }
            })

        // The success animation runs at 0.7 speed and plays once.
        paySucceedView?.apply {
            setAnimation("tc_pay_succeed_anim.json")
            speed = 0.7f
            repeatCount = 0
        }

        progress?.apply {
            setAnimation("tc_pay_processing_anim.json")
            speed = 0.7f
            // INFINITE loops the processing animation until it is stopped. The success animation
            // plays once.
            repeatCount = LottieDrawable.INFINITE
        }

        closeView?.setOnClickListener {
            paymentFinish()
        }
        gotItView?.setOnClickListener {
            paymentFinish()
        }
    }

    /**
     * The activity finishes only for a saved error or success status, so while a payment is in
     * progress or confirming, back and the buttons do nothing. If the fragment is detached,
     * activity is null and nothing happens.
     */
    fun paymentFinish() {
        when (viewModel.savePurchaseStatus) {
            is PurchaseStatusEnum.PurchaseError, is PurchaseStatusEnum.PurchaseSucceed -> {
                safeRun {
                    this@PayPage.activity?.finish()
                }
            }
            else -> {
                // ignore
            }
        }
    }

    /**
     * Stops the looping progress animation and shows only the error group.
     */
    private fun refreshFailedUI(error: Throwable?) {
        val type: ErrorCode = if (error is PaymentException) {
            error.code
        } else {
            ErrorCode.NETWORK_ERROR
        }
        progress?.cancelAnimation()
        errorTextView?.text = type.toErrorText(error?.message, requireContext())
        progressGroup?.setVisibility(View.GONE)
        succeedGroup?.setVisibility(View.GONE)
        errorGroup?.setVisibility(View.VISIBLE)
    }

    /**
     * Starts the infinite progress loop. Only refreshFailedUI, refreshSucceedUI and onDestroyView
     * stop it.
     */
    private fun refreshProgressionUI() {
        progressGroup?.setVisibility(View.VISIBLE)
        succeedGroup?.setVisibility(View.GONE)
        errorGroup?.setVisibility(View.GONE)
        progress?.playAnimation()
    }

    /**
     * Starts the one-shot success animation and stops the progress loop.
     */
    private fun refreshSucceedUI() {
        progressGroup?.setVisibility(View.GONE)
        succeedGroup?.setVisibility(View.VISIBLE)
        errorGroup?.setVisibility(View.GONE)
        paySucceedView?.playAnimation()
        progress?.cancelAnimation()
    }

    private fun sendCheckoutResult(result: CheckoutResult) {
        activityViewModel.sendCheckoutResult(result)
    }

    /**
     * A confirming status only starts confirmation and leaves the UI as it is. The progress view
     * stays until a later status arrives.
     */
    fun updatePurchaseState(status: PurchaseStatusEnum) {
        when (status) {
            is PurchaseStatusEnum.PurchaseConfirming -> {
                confirmPaymentResult(status.tapTapTransaction, status.channel)
            }
            PurchaseStatusEnum.Init, is PurchaseStatusEnum.PurchaseProcessing -> {
                handelProgressing()
            }
            is PurchaseStatusEnum.PurchaseError -> {
                handelError(status.throwable, status.channel)
            }
            is PurchaseStatusEnum.PurchaseSucceed -> {
                handelSucceed(status.tapTapTransaction, status.channel)
            }
        }
    }

    /**
     * Animations are cancelled here because the views outlive no further callbacks; the page time
     * is recorded for tracking.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        CheckOutBusinessTrack.StatusPage.pageTime()
        paySucceedView?.cancelAnimation()
        progress?.cancelAnimation()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called on every view creation, before the views are looked up; status changes arrive
        // through the flows collected below.
        viewModel.pay(requireActivity(), paymentMethod)
        CheckOutBusinessTrack.StatusPage.pageView()
        initView(view)
        // launchWhenStarted suspends collection while the view is below STARTED, so events are
        // handled only when the page is visible.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.purchaseStateChangeEvent.collect {
                updatePurchaseState(it)
            }
        }
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // Only a true value closes the page, and withContext keeps finishing the activity on
            // the main thread.
            viewModel.delayFinish.collect {
                if (it) {
                    withContext(Dispatchers.Main) {
                        paymentFinish()
                    }
                }
            }
        }
        // Runs after the view is attached and renders the status the view model has already saved,
        // so a recreated view matches it. Unlike the event handlers, this path does not resend
        // results, track, or restart the countdown, though a confirming status starts confirmation
        // again.
        rootView?.post {
            val status = viewModel.savePurchaseStatus
            when (status) {
                is PurchaseStatusEnum.Init, is PurchaseStatusEnum.PurchaseProcessing -> {
                    refreshProgressionUI()
                }
                is PurchaseStatusEnum.PurchaseConfirming -> {
                    refreshProgressionUI()
                    confirmPaymentResult(status.tapTapTransaction, status.channel)
                }
                is PurchaseStatusEnum.PurchaseError -> {
                    refreshFailedUI(status.throwable)
                }
                is PurchaseStatusEnum.PurchaseSucceed -> {
                    refreshSucceedUI()
                }
            }
        }
    }
}
