/*
 * A server price with mutable fields, zero and empty defaults, and a Parcel form written in the
 * order CREATOR reads; with the 1/10000 unit, ¥6.00 is amount 60000.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * amount is in 1/10000 of the currency unit; formatPrice and originalPrice are display texts.
 */
@Serializable
data class TapTapPriceBean(
    var amount: Long = 0L,
    var currency: String = "",
    @SerialName("format_price")
    var formatPrice: String = "",
    @SerialName("original_price")
    var originalPrice: String? = null,
    @SerialName("discount_rate")
    var discountRate: Int = 0,
) : Parcelable {

    /**
     * Positional shortcut for the first three fields; originalPrice stays null and discountRate
     * stays 0.
     */
    constructor(currentPrice: Long, currency: String, formatPrice: String) :
        this(amount = currentPrice, currency = currency, formatPrice = formatPrice, originalPrice = null)

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(amount)
        out.writeString(currency)
        out.writeString(formatPrice)
        out.writeString(originalPrice)
        out.writeInt(discountRate)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TapTapPriceBean> {
            override fun createFromParcel(parcel: Parcel) = TapTapPriceBean(
                parcel.readLong(), parcel.readString()!!, parcel.readString()!!, parcel.readString(), parcel.readInt()
            )
            override fun newArray(size: Int) = arrayOfNulls<TapTapPriceBean>(size)
        }
    }
}
