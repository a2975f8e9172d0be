/*
 * A checkout fragment that collects a new card through a card widget supplied by an
 * IStripeCapacity service, then moves on to the purchase result page. Its product, height, payment
 * method and checkout params come from the arguments bundle and are read lazily. onCreateView
 * sizes the root view. onViewCreated adds the widget to the layout, shows the product, wires the
 * close and pay buttons, and enables pay only while the widget reports a valid card. On a pay
 * click, valid card params are written into the payment method bean before that bean is passed on
 * to the result page.
 */
package com.taptap.payment.checkout.page.newcard

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.page.base.BaseFragment
import com.taptap.payment.checkout.page.checkout.adapter.PaymentProductDetailView
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.utils.DensityUtils
import com.taptap.payment.protocol.INewCreditCardWidget
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.sdk.kit.internal.utils.getDip
import com.taptap.sdk.servicemanager.ServiceManager

internal class CreateNewCardPage : BaseFragment(R.layout.tc_page_create_new_card) {

    /**
     * Nullable: with no service, no widget is added and the validity callback is never set, so the
     * pay button keeps its layout state.
     */
    private val stripeCapacity: IStripeCapacity? by lazy {
        ServiceManager.getService(IStripeCapacity::class.java)
    }

    /**
     * NONE mode suits reads made only from fragment lifecycle callbacks on the main thread.
     */
    private val productDetails by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<ProductEntity>("product_detail")
    }

    private val layoutHeight by lazy(LazyThreadSafetyMode.NONE) {
        // The fallback applies only when there is no arguments bundle; a bundle without the key
        // yields 0 from getInt.
        arguments?.getInt("layout_height") ?: DensityUtils.dpToPx(200f).toInt()
    }

    private val paymentMethod by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<PaymentMethodBean>("payment_method")
    }

    private val checkOutParams by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<TapTapCheckOutParams>("checkout_params")
    }

    private var closeView: ImageView? = null
    private var productDetailView: PaymentProductDetailView? = null
    private var payView: TextView? = null

    private var createNewCardView: INewCreditCardWidget? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Portrait uses the height passed in; landscape fills the parent
        if (requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            view.layoutParams?.let {
                it.height = layoutHeight
            }
        } else {
            view.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        return view
    }

    override fun onDestroyView() {
        // Page time is recorded before the base class tears the view down.
        CheckOutBusinessTrack.CreateNewPage.pageTime()
        super.onDestroyView()
    }

    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        closeView = view.findViewById(R.id.close)
        productDetailView = view.findViewById(R.id.product_detail)
        payView = view.findViewById(R.id.pay)

        // apply returns the widget even when getView gives null, so the pay and validity handlers
        // still talk to a widget that is not on screen.
        createNewCardView = stripeCapacity?.newCreditCardWidget?.apply {
            val cardView = this.getView(requireContext())
            if (cardView != null) {
                // The view needs an id for the ConstraintLayout to place it by constraints.
                cardView.id = R.id.tc_create_new_card_view
                cardView.background = ResourcesCompat.getDrawable(
                    cardView.resources,
                    R.drawable.tc_payment_stripe_create_card_bg, null
                )
                val params =
                    ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    )
                params.marginStart = 16.getDip()
                params.marginEnd = 16.getDip()
                cardView.setPadding(12.getDip(), 0, 12.getDip(), 24.getDip())
                // This anchors the card form below the add_card_info_bg view, with 16dp side
                // margins.
                params.topToBottom = R.id.add_card_info_bg
                view.findViewById<ConstraintLayout>(R.id.content).addView(cardView, params)
            }
        }
        CheckOutBusinessTrack.CreateNewPage.pageView()

        CheckOutBusinessTrack.CreateNewPage.viewDialog()

        if (productDetails == null) {
            productDetailView?.isGone = true
        } else {
            productDetailView?.isVisible = true
            // The lazy value is computed once, so the null check above still holds here.
            productDetailView?.update(productDetails!!)
        }

        closeView?.setOnClickListener {
            findNavController().navigateUp()
        }

        payView?.setOnClickListener {
            createNewCardView?.let {
                // Only a widget that passes full validation gives its card params to the payment
                // method.
                val validateAllFields = it.validateAllFields()
                if (validateAllFields) {
                    paymentMethod?.apply {
                        // This changes the same bean instance that is put into the navigation
                        // bundle below.
                        stripeNewCardParams = it.creditCardParams
                        CheckOutBusinessTrack.CreateNewPage.clickBuy(true)
                    }
                } else {
                    CheckOutBusinessTrack.CreateNewPage.clickBuy(false)
                }
            }
            // Navigation runs after the check in both branches, carrying the checkout params and
            // payment method, which may be null.
            findNavController().navigate(
                R.id.newCardToPurchaseResultPage, bundleOf(
                    "checkout_params" to checkOutParams,
                    "payment_method" to paymentMethod
                )
            )

        }
        createNewCardView?.setCardValidCallback {
            // An invalid card dims the button to half opacity and disables it, so clicks stop
            // until the widget reports valid input again.
            payView?.alpha = if (it) 1f else 0.5f
            payView?.isEnabled = it
        }
    }

}
