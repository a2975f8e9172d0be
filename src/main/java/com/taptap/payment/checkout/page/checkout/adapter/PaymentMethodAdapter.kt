/*
 * Shows a checkout list that mixes a product summary, payment channels, a view-all entry and an
 * offer line in one RecyclerView. getItemViewType maps each PaymentItem subtype to a constant,
 * onCreateViewHolder builds the matching holder, and onBindViewHolder fills it from dataList. The
 * payload overload binds through super and then reapplies the price or the selection state.
 * dataList is the shared state: setList replaces it, notifyPrice changes the ProductEntity inside
 * it, and notifyPaymentChannelCheck only redraws a row whose wrapper the caller has already
 * changed. Channel and view-all holders keep their item and bound position so that clicks report
 * both to OnItemClickListener.
 */
package com.taptap.payment.checkout.page.checkout.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.impl.ImageEngineManager
import com.taptap.payment.checkout.net.entity.OfferEntity
import com.taptap.payment.checkout.net.entity.PaymentItem
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.protocol.bean.TapTapPriceBean

/**
 * dataList is public and changed in place, so any outside change to it must be followed by one of
 * the notify methods before RecyclerView reads it again.
 */
class PaymentMethodAdapter(
    val dataList: MutableList<PaymentItem> = mutableListOf(),
    private val itemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Any other PaymentItem subtype maps to INVALID_TYPE, which onCreateViewHolder turns into an
        // empty NotSupportedViewHolder that onBindViewHolder never fills.
        return when (dataList[position]) {
            is ProductEntity -> TYPE_PRODUCT_DETAIL
            is PaymentMethodWrapper -> TYPE_PAYMENT_CHANNEL
            is PaymentViewAllChannelEntity -> TYPE_PAYMENT_VIEW_ALL_CHANNEL
            is OfferEntity -> TYPE_PAYMENT_OFFER
            else -> RecyclerView.INVALID_TYPE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_PRODUCT_DETAIL -> {
                PaymentProductDetailViewHolder(PaymentProductDetailView(parent.context))
            }

            TYPE_PAYMENT_CHANNEL -> {
                // Because attachToRoot is false, the inflated view has no parent, so its rootView
                // is the inflated view itself.
                PaymentMethodViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.tc_payment_channel_item,
                            parent,
                            false
                        ).rootView
                )
            }

            TYPE_PAYMENT_VIEW_ALL_CHANNEL -> {
                PaymentViewAllChannelViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.tc_payment_view_all_channel,
                            parent,
                            false
                        ).rootView
                )
            }

            TYPE_PAYMENT_OFFER -> {
                PaymentOfferViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.tc_payment_offer_detail_item,
                            parent,
                            false
                        ).rootView
                )
            }

            else -> {
                // A blank plain View lets unknown items take up a row without failing view
                // creation.
                NotSupportedViewHolder(View(parent.context))
            }
        }
    }


    /**
     * Each branch checks the holder type and then safe-casts the item, so a holder whose item at
     * this position is of another type is left as it was and nothing is thrown.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PaymentProductDetailViewHolder) {
            (dataList[position] as? ProductEntity)?.let {
                holder.setData(it)
            }
        } else if (holder is PaymentMethodViewHolder) {
            (dataList[position] as? PaymentMethodWrapper)?.let {
                // The position stored here is what a later click reports, so it is the adapter
                // position at the last full bind.
                holder.setData(it, position)
            }
        } else if (holder is PaymentViewAllChannelViewHolder) {
            (dataList[position] as? PaymentViewAllChannelEntity)?.let {
                holder.setData(it, position)
            }
        } else if (holder is PaymentOfferViewHolder) {
            (dataList[position] as? OfferEntity)?.let {
                holder.setData(it)
            }
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // By default, super calls the two-argument onBindViewHolder, so every bind through this
        // overload first does a full bind, which includes the tracking call. The partial updates
        // below then run on top of it.
        super.onBindViewHolder(holder, position, payloads)
        // payloads is never read. The item is read again from dataList, so whatever object was
        // sent as the payload does not matter.
        if (holder is PaymentProductDetailViewHolder) {
            (dataList[position] as? ProductEntity)?.let {
                holder.updatePrice(it)
            }
        } else if (holder is PaymentMethodViewHolder) {
            (dataList[position] as? PaymentMethodWrapper)?.let {
                holder.setSelected(it)
            }
        }
    }

    fun setList(dataList: List<PaymentItem>) {
        this.dataList.clear()
        this.dataList.addAll(dataList)
        // notifyDataSetChanged rebinds every visible row, so channel holders pick up new positions
        // and the view events fire again.
        notifyDataSetChanged()
    }

    /**
     * position must be the wrapper's index in dataList, and its selected flag must already be set,
     * because the rebind reads dataList[position] and not this argument.
     */
    fun notifyPaymentChannelCheck(position: Int, paymentChannelEntity: PaymentMethodWrapper) {
        notifyItemChanged(position, paymentChannelEntity)
    }

    /**
     * Only the first ProductEntity is updated. With discountRate 0, originPrice becomes null and
     * the strike-through price is hidden. With discountRate 20, originalPrice is shown struck
     * through beside formatPrice.
     */
    fun notifyPrice(price: TapTapPriceBean) {
        dataList.forEachIndexed { index, it ->
            if (it is ProductEntity) {
                it.formatPrice = price.formatPrice
                it.originPrice =
                    if (price.discountRate == 0) null else price.originalPrice
                notifyItemChanged(index, it)
                // This return leaves the method, so any later ProductEntity rows keep their old
                // price.
                return
            }
        }
    }

    class NotSupportedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Both callbacks receive the clicked view, the item stored at bind time and the position
     * stored at that same bind.
     */
    interface OnItemClickListener {
        fun onPaymentChannelClick(
            itemView: View,
            paymentMethod: PaymentMethodWrapper,
            position: Int
        )

        fun onViewAllPaymentChannelClick(
            itemView: View,
            paymentViewAllChannelEntity: PaymentViewAllChannelEntity,
            position: Int
        )
    }

    /**
     * inner gives the holder access to the adapter's itemClickListener.
     */
    inner class PaymentMethodViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val channelName = itemView.findViewById<TextView>(R.id.channel_name)
        private val channelIcon = itemView.findViewById<ImageView>(R.id.channel_icon)
        private val channelHint = itemView.findViewById<TextView>(R.id.channel_hint)
        private val over = itemView.findViewById<View>(R.id.over)
        private val checkChannel = itemView.findViewById<View>(R.id.check_channel)

        init {
            // The listener is set once per holder. Until setData runs, data is null and clicks are
            // ignored. The `it` passed on is the clicked view.
            itemView.setOnClickListener {
                data?.let { item ->
                    itemClickListener.onPaymentChannelClick(
                        it,
                        item,
                        position
                    )
                }
            }
        }

        /**
         * Declared after init, but read only inside the click lambda, which runs after
         * construction.
         */
        private var data: PaymentMethodWrapper? = null

        private var position: Int = RecyclerView.NO_POSITION

        fun setData(paymentChannelEntity: PaymentMethodWrapper, position: Int) {
            this.data = paymentChannelEntity
            this.position = position
            channelName.text = paymentChannelEntity.paymentMethod.text
            // A null icon is passed as an empty string, and the bitmap arrives through the
            // callback.
            ImageEngineManager.getImageEngine().loadImage(paymentChannelEntity.paymentMethod.icon.orEmpty()) {
                channelIcon.setImageBitmap(it)
            }
            setSelected(paymentChannelEntity)
            // The activated flag decides text colour, overlay, checkbox background and whether the
            // row is enabled.
            if (paymentChannelEntity.paymentMethod.activated) {
                setAvailableChannel()
            } else {
                setUnavailableChannel()
            }
            // Fires on every full bind, so scrolling back and payload-driven rebinds each record
            // another view.
            CheckOutBusinessTrack.CheckoutPage.viewPaymentMethod(paymentChannelEntity.paymentMethod.method)
        }

        /**
         * Used by both the full bind and the payload path, so a selection change needs only this
         * one view updated.
         */
        fun setSelected(paymentChannelEntity: PaymentMethodWrapper) {
            checkChannel.isSelected = paymentChannelEntity.selected
        }

        private fun setAvailableChannel() {
            channelName.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.tc_TapInternational_Color_PrimaryWhite
                )
            )
            // channelHint is hidden in both the available and the unavailable state.
            channelHint.visibility = View.GONE
            over.visibility = View.GONE
            itemView.isEnabled = true
            checkChannel.background = ContextCompat.getDrawable(
                itemView.context,
                R.drawable.tc_payment_channel_checkbox_bg
            )
        }

        private fun setUnavailableChannel() {
            channelName.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.tc_TapInternational_Color_Black40
                )
            )
            channelHint.visibility = View.GONE
            over.visibility = View.VISIBLE
            // A disabled view does not perform clicks from touch, so unavailable channels never
            // reach onPaymentChannelClick.
            itemView.isEnabled = false
            checkChannel.background = ContextCompat.getDrawable(
                itemView.context,
                R.drawable.tc_payment_channel_checkbox_gray
            )
        }
    }

    inner class PaymentViewAllChannelViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                data?.let { item ->
                    itemClickListener.onViewAllPaymentChannelClick(
                        it,
                        item,
                        position
                    )
                }
            }
        }

        private var data: PaymentViewAllChannelEntity? = null

        private var position: Int = RecyclerView.NO_POSITION

        fun setData(
            paymentViewAllChannelEntity: PaymentViewAllChannelEntity,
            position: Int
        ) {
            this.data = paymentViewAllChannelEntity
            this.position = position
            // The fixed method name separates this row from real channels in the same tracking
            // event.
            CheckOutBusinessTrack.CheckoutPage.viewPaymentMethod("view_all_payment_methods")
        }
    }

    /**
     * setData refreshes the whole product view, and updatePrice only the two price texts that
     * notifyPrice changes.
     */
    inner class PaymentProductDetailViewHolder(private val v: PaymentProductDetailView) :
        RecyclerView.ViewHolder(v) {
        fun setData(productEntity: ProductEntity) {
            v.update(productEntity)
        }

        fun updatePrice(productEntity: ProductEntity) {
            v.updatePrice(productEntity.formatPrice, productEntity.originPrice)
        }
    }

    inner class PaymentOfferViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun setData(
            offerEntity: OfferEntity
        ) {
            // The view is looked up on every bind. For offer 10, the text "10%" is passed as the
            // first format argument of the string resource.
            itemView.findViewById<TextView>(R.id.offer_text).text =
                itemView.context.getString(R.string.tc_page_payment_offer_detail)
                    .format("${offerEntity.offer}%")
        }
    }

    companion object {
        /**
         * TapLinearItemDecoration reads TYPE_PAYMENT_VIEW_ALL_CHANNEL to skip that row's divider.
         * The values must stay distinct and non-negative, since INVALID_TYPE (-1) marks
         * unsupported items.
         */
        const val TYPE_PRODUCT_DETAIL = 0
        const val TYPE_PAYMENT_CHANNEL = 2
        const val TYPE_PAYMENT_VIEW_ALL_CHANNEL = 4
        const val TYPE_PAYMENT_OFFER = 5
    }
}
