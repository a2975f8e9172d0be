/*
 * The product row model, made Parcelable so it can travel through a Bundle or Intent as five
 * nullable strings.
 */
package com.taptap.payment.checkout.net.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * The product row. The prices follow the selected payment method; originPrice is null without a
 * discount.
 */
class ProductEntity(
    val name: String?,
    val summary: String?,
    val appIcon: String?,
    var formatPrice: String?,
    var originPrice: String?,
) : PaymentItem, Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(summary)
        out.writeString(appIcon)
        out.writeString(formatPrice)
        out.writeString(originPrice)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProductEntity> {
            // Reads the five strings in the order writeToParcel wrote them. Changing the order on
            // only one side swaps the fields.
            override fun createFromParcel(parcel: Parcel) = ProductEntity(
                parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<ProductEntity>(size)
        }
    }
}
