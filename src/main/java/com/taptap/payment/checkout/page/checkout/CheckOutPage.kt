/*
 * Shows the checkout page: it loads payment items through CheckOutPageViewModel, shows them in a
 * RecyclerView backed by PaymentMethodAdapter, and tracks the selected payment method so the pay
 * button can route onward. onViewCreated checks the checkout params from the activity intent, then
 * wires the views, starts collecting page state through UiStateCollector, and requests data only
 * when no list was saved earlier. The adapter's dataList is the shared state: click handlers
 * change it, onDestroyView saves it to the view model, and UiStateCollector shows that saved list
 * instead of fresh data. Cancel and failure results go to the activity-scoped
 * PaymentActivityViewModel.
 */
package com.taptap.payment.checkout.page.checkout

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.checkout.net.entity.PaymentItem
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.page.PaymentActivityViewModel
import com.taptap.payment.checkout.page.base.BaseFragment
import com.taptap.payment.checkout.page.checkout.adapter.PaymentMethodAdapter
import com.taptap.payment.checkout.page.checkout.adapter.TapLinearItemDecoration
import com.taptap.payment.checkout.page.widget.LoadingWidget
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.utils.DensityUtils
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.servicemanager.ServiceManager

class CheckOutPage : BaseFragment(R.layout.tc_page_purchase) {

    /**
     * Read once from the host activity's intent; it is null when the activity or the extra is
     * missing, which onViewCreated reports as an illegal argument.
     */
    private val checkOutParams by lazy(LazyThreadSafetyMode.NONE) {
        activity?.intent?.getParcelableExtra<TapTapCheckOutParams>("checkout_params")
    }
    /**
     * Scoped to this fragment rather than its view, so the saved restore data survives a view
     * being destroyed and recreated; the factory receives the params even when they are null.
     */
    val viewModel: CheckOutPageViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(
            this,
            CheckOutPageViewModel.Factory(checkOutParams)
        )[CheckOutPageViewModel::class.java]
    }

    /**
     * Shared with the host activity, which receives the Cancel and Failed results sent from this
     * page.
     */
    private val activityViewModel: PaymentActivityViewModel by activityViewModels()

    private var rootView: View? = null
    var paymentDetailsView: RecyclerView? = null
    private var payView: TextView? = null
    private var termsView: TextView? = null
    private var closeView: ImageView? = null
    var loadingWidget: LoadingWidget? = null

    /**
     * May be null when no such service is registered; the pay click then treats every method as a
     * non-card method and opens the pay page.
     */
    private val stripeCapacity by lazy {
        ServiceManager.getService(IStripeCapacity::class.java)
    }

    /**
     * Holds the previous selection only while a click is handled, so that row can be unchecked
     * after the new one is chosen.
     */
    var lastSelectedPaymentMethod: PaymentMethodWrapper? = null
    var currentSelectedPaymentMethod: PaymentMethodWrapper? = null
    val paymentMethodAdapter: PaymentMethodAdapter by lazy(LazyThreadSafetyMode.NONE) {
        PaymentMethodAdapter(itemClickListener = object : PaymentMethodAdapter.OnItemClickListener {
            override fun onPaymentChannelClick(
                view: View,
                item: PaymentMethodWrapper,
                position: Int
            ) {
                // Ignores clicks without a valid adapter position, on deactivated methods, or on
                // the method already selected, so a repeat click changes nothing.
                if (position < 0 || !item.paymentMethod.activated || currentSelectedPaymentMethod == item) {
                    return
                }
                CheckOutBusinessTrack.CheckoutPage.clickPaymentMethod(item.paymentMethod.method)
                // The previous selection must be captured before updateCurrentPaymentMethod
                // overwrites the current one.
                lastSelectedPaymentMethod = currentSelectedPaymentMethod
                updateCurrentPaymentMethod(item)

                lastSelectedPaymentMethod?.let {
                    // The index is searched in the live list instead of being cached, because
                    // expanding "view all" can shift positions; a method no longer in the list is
                    // left as it is.
                    val index = paymentMethodAdapter.dataList.indexOf(it)
                    if (index >= 0) {
                        it.selected = false
                        paymentMethodAdapter.notifyPaymentChannelCheck(index, it)
                    }
                }

                item.selected = true

                paymentMethodAdapter.notifyPaymentChannelCheck(position, item)
                paymentDetailsView?.smoothScrollToPosition(position)
            }

            override fun onViewAllPaymentChannelClick(
                view: View, item: PaymentViewAllChannelEntity, position: Int
            ) {
                // Example: with the list [product, A, B, viewAll], position 3 is removed and
                // hidden channels C and D are appended, giving [product, A, B, C, D]; scrolling to
                // 3 then brings C into view.
                if (position < 0) {
                    return
                }
                CheckOutBusinessTrack.CheckoutPage.clickPaymentMethod(VIEW_ALL_PAYMENT_METHODS)

                val channels = item.hideChannels

                paymentMethodAdapter.dataList.removeAt(position)
                paymentMethodAdapter.dataList.addAll(channels)

                // The whole list is refreshed because both a removal and an insertion happened.
                paymentMethodAdapter.notifyDataSetChanged()

                paymentDetailsView?.scrollToPosition(position)
            }

        })
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        loadingWidget = rootView.findViewById(R.id.loading_widget)
        // The root and the loading widget get the same height so that the loading and failed
        // states cover the page's full area; for example, a 2000 px screen gives 1400 px in
        // portrait and 2000 px otherwise.
        when (rootView.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                // 竖屏状态控制屏高度的70%
                rootView.layoutParams?.height =
                    (DensityUtils.getScreenHeight(requireContext()) * 0.7f).toInt()
                loadingWidget?.layoutParams?.height =
                    (DensityUtils.getScreenHeight(requireContext()) * 0.7f).toInt()
            }

            else -> {
                // 横屏状态填充满屏幕高度
                loadingWidget?.layoutParams?.height = DensityUtils.getScreenHeight(requireContext())
                rootView.layoutParams?.height = DensityUtils.getScreenHeight(requireContext())
            }
        }
        return rootView
    }

    override fun onDestroyView() {
        CheckOutBusinessTrack.CheckoutPage.pageTime()
        // Saving the adapter list, including the selection flags and any expanded channels, lets
        // the next onViewCreated skip the request; UiStateCollector then shows this list instead
        // of fresh data.
        viewModel.saveRestoreData(paymentMethodAdapter.dataList)
        super.onDestroyView()
    }

    private fun initView(view: View) {
        rootView = view.findViewById(R.id.root)
        paymentDetailsView = view.findViewById(R.id.payment_details)
        payView = view.findViewById(R.id.pay)
        termsView = view.findViewById(R.id.terms)
        closeView = view.findViewById(R.id.close)

        // Bound to the view lifecycle, so the callback is removed with the view; while it is
        // active, back cancels the whole checkout instead of popping the page.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner
        ) {
            purchaseCancel()
        }

        paymentDetailsView?.layoutManager = LinearLayoutManager(requireContext())
        paymentDetailsView?.adapter = paymentMethodAdapter
        paymentDetailsView?.addItemDecoration(
            TapLinearItemDecoration(
                ContextCompat.getColor(
                    requireContext(), R.color.tc_TapInternational_Color_Divider
                )
            )
        )


        closeView?.setOnClickListener {
            purchaseCancel()
        }

        // Methods that the card capability recognises go to the new-card page; all others,
        // including every method when the capability is missing, go to the pay page.
        payView?.setOnClickListener {
            val currentSelectedMethod = currentSelectedPaymentMethod?.paymentMethod

            if (currentSelectedMethod != null) {
                // 如果已经选取了支付方式，则根据支付方式决定去创建新卡页面还是去支付页面
                if (stripeCapacity?.isStripePaymentMethod(currentSelectedMethod.method) == true) {
                    navToCreateNewCardPage(currentSelectedMethod)
                } else {
                    navToPayPage(currentSelectedMethod)
                }
            } else {
                // 没有选取支付方式的时候，给用户一个提示
                CheckOutBusinessTrack.CheckoutPage.clickBuy("", false)
                Toast.makeText(
                    requireContext(),
                    getString(R.string.tc_page_purchase_select_a_payment_method),
                    Toast.LENGTH_LONG
                ).show()
            }

        }

        // Retry repeats the same checkOut request as the first load.
        loadingWidget?.setRetryListener {
            requestData()
        }

        updatePaymentTerms()
    }

    /**
     * Passes the product row found in the list (null if there is none) and the current root
     * height, or 0 when the view is gone, along with the method and the params.
     */
    private fun navToCreateNewCardPage(currentSelectedMethod: PaymentMethodBean) {
        CheckOutBusinessTrack.CheckoutPage.navToCreateNewPage(true)
        findNavController().navigate(
            R.id.toCreateNewCardPage,
            bundleOf(
                "product_detail" to paymentMethodAdapter.dataList.find { it is ProductEntity },
                "layout_height" to (rootView?.height ?: 0),
                "payment_method" to currentSelectedMethod,
                "checkout_params" to checkOutParams
            )
        )
    }

    private fun navToPayPage(currentSelectedMethod: PaymentMethodBean) {
        CheckOutBusinessTrack.CheckoutPage.clickBuy(currentSelectedMethod.method, true)
        findNavController().navigate(
            R.id.toPayPage,
            bundleOf(
                "checkout_params" to checkOutParams,
                "payment_method" to currentSelectedMethod,
            )
        )
    }

    private fun observerData() {
        // Collection suspends while the view is below STARTED and ends with the view.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.pageSate.collect(UiStateCollector(this@CheckOutPage))
        }
    }

    /**
     * Reports Cancel before finishing so the activity has the result when it closes.
     */
    private fun purchaseCancel() {
        activityViewModel.sendCheckoutResult(CheckoutResult.Cancel())
        requireActivity().finish()
    }

    /**
     * The exception code is converted with to() and a null message becomes an empty string; unlike
     * cancel, this does not finish the activity.
     */
    fun purchaseError(throwable: PaymentException) {
        activityViewModel.sendCheckoutResult(
            CheckoutResult.Failed(
                throwable.code.to(),
                throwable.message ?: ""
            )
        )
    }

    private fun requestData() {
        viewModel.checkOut()
    }

    /**
     * The pay button is dimmed to half alpha and disabled until a method is selected; a method that
     * arrives preselected enables it at once.
     */
    fun showContent(dataList: List<PaymentItem>) {
        loadingWidget?.switchState(LoadingWidget.PageState.Completed)
        paymentMethodAdapter.setList(dataList)

        // Only the first wrapper flagged selected counts; any later flagged ones are not made
        // current here.
        val data = dataList.filterIsInstance<PaymentMethodWrapper>().firstOrNull { it.selected }
        if (data != null) {
            updateCurrentPaymentMethod(data)
        } else {
            payView?.alpha = 0.5f
            payView?.isEnabled = false
        }
        CheckOutBusinessTrack.CheckoutPage.pageView()
    }

    /**
     * Sets the current method, enables the pay button at full alpha and passes the method's price
     * to the adapter.
     */
    fun updateCurrentPaymentMethod(currentSelectedPaymentMethod: PaymentMethodWrapper) {
        this.currentSelectedPaymentMethod = currentSelectedPaymentMethod
        payView?.alpha = 1f
        payView?.isEnabled = true
        paymentMethodAdapter.notifyPrice(currentSelectedPaymentMethod.paymentMethod.price)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        CheckOutBusinessTrack.CheckoutPage.viewDialog()

        // Without params nothing is wired: no views, no state collection and no request; only the
        // Failed result is sent.
        if (checkOutParams == null) {
            activityViewModel.sendCheckoutResult(
                CheckoutResult.Failed(
                    TapPaymentResponseCode.ILLEGAL_ARGUMENT,
                    "Illegal argument \$checkOutParams: $checkOutParams"
                )
            )
            return
        }

        initView(view)
        observerData()

        // A non-empty saved list means the view is being recreated, so the earlier list is reused
        // instead of being requested again.
        if (viewModel.savedRestoreData.isEmpty()) {
            requestData()
        }
    }

    private fun updatePaymentTerms() {
        // In the CN region the terms line is hidden and no spans are built.
        if (TapCheckoutStarter.region == RegionType.CN) {
            termsView?.visibility = View.GONE
            return
        }
        termsView?.visibility = View.VISIBLE
        // Both spans open PaymentWebViewActivity with a title and a URL, and draw their text
        // underlined in the body colour.
        val termsSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                Intent(requireActivity(), PaymentWebViewActivity::class.java).apply {
                    putExtra(
                        "intent_params_title",
                        requireContext().getString(R.string.tc_page_payment_terms_title)
                    )
                    putExtra(
                        "intent_params_url",
                        TDS_URL
                    )
                    this@CheckOutPage.startActivity(this)
                }

            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(
                    requireContext(),
                    R.color.tc_TapInternational_Color_White_Body
                )
                ds.isUnderlineText = true
            }
        }

        val refundSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                Intent(requireActivity(), PaymentWebViewActivity::class.java).apply {
                    putExtra(
                        "intent_params_title",
                        requireContext().getString(R.string.tc_page_payment_refund_policy_title)
                    )
                    putExtra(
                        "intent_params_url",
                        REFUND_POLICY_URL
                    )
                    this@CheckOutPage.startActivity(this)
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(
                    requireContext(),
                    R.color.tc_TapInternational_Color_White_Body
                )
                ds.isUnderlineText = true
            }
        }

        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        termsView?.movementMethod = LinkMovementMethod.getInstance()
        termsView?.let {
            // The text is prefix, terms title, " suffix ", refund title; each start offset is
            // taken before its title is appended, so each span covers only that title.
            val text = SpannableStringBuilder().apply {
                append(getString(R.string.tc_page_payment_terms_refund_policy_pefix))
                val start = length
                append(getString(R.string.tc_page_payment_terms_title))
                setSpan(termsSpan, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                append(
                    " ${getString(R.string.tc_page_payment_terms_refund_policy_suffix)} "
                )
                val refundStart = length
                append(getString(R.string.tc_page_payment_refund_policy_title))
                setSpan(
                    refundSpan,
                    refundStart,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            // Set as an immutable SpannedString copy of the built text.
            it.text = SpannedString(text)
        }
    }

    companion object {

        /**
         * Sent as the method name when the "view all" row is tracked.
         */
        const val VIEW_ALL_PAYMENT_METHODS = "view_all_payment_methods"

        const val REFUND_POLICY_URL =
            "https://support.vendor.example/in-app/v1/products/Pay/articles/6455f0924d2eea0e10aaca6a"

        const val TDS_URL = "https://www.vendor.example/doc/terms/"

    }

}
