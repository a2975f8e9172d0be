/*
 * Carries an order's checkout data across the Intent boundary as a Parcelable. writeToParcel
 * writes the eight fields in declaration order, and createFromParcel reads them back in exactly
 * that order. Adding or reordering a field therefore means changing both methods together.
 */
package com.taptap.payment.checkout.api.bean

import android.os.Parcel
import android.os.Parcelable
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean

data class TapTapCheckOutParams(
    val referenceOrderId: String,
    val businessType: PaymentBusinessType,
    val merchantId: String?,
    val goodsDetail: TapTapGoodsDetail,
    val extra: String,
    val description: String,
    val totalPrice: TapTapPriceBean,
    val transactionId: String?,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(referenceOrderId)
        // The enum is written by its name, and createFromParcel rebuilds it with valueOf, which
        // throws for a name the enum does not contain.
        out.writeString(businessType.name)
        out.writeString(merchantId)
        out.writeParcelable(goodsDetail, flags)
        out.writeString(extra)
        out.writeString(description)
        out.writeParcelable(totalPrice, flags)
        out.writeString(transactionId)
    }

    companion object CREATOR : Parcelable.Creator<TapTapCheckOutParams> {
        override fun createFromParcel(parcel: Parcel): TapTapCheckOutParams {
            // Only merchantId and transactionId may come back null. Every other field is asserted
            // non-null, so a missing value raises NullPointerException here.
            return TapTapCheckOutParams(
                referenceOrderId = parcel.readString()!!,
                businessType = PaymentBusinessType.valueOf(parcel.readString()!!),
                merchantId = parcel.readString(),
                goodsDetail = parcel.readParcelable(TapTapCheckOutParams::class.java.classLoader)!!,
                extra = parcel.readString()!!,
                description = parcel.readString()!!,
                totalPrice = parcel.readParcelable(TapTapCheckOutParams::class.java.classLoader)!!,
                transactionId = parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<TapTapCheckOutParams?> {
            return arrayOfNulls(size)
        }
    }
}
