/*
 * Display details of an item being bought, decodable from JSON and parcelable; the parcel holds
 * name, description, the price inline and the icon, in that order.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class TapTapGoodsDetail(
    val name: String? = null,
    val desc: String? = null,
    val price: TapTapPriceBean = TapTapPriceBean(),
    val icon: String? = null,
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(desc)
        // The price goes inline and is read back by TapTapPriceBean.CREATOR at the same position.
        price.writeToParcel(out, flags)
        out.writeString(icon)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TapTapGoodsDetail> {
            override fun createFromParcel(parcel: Parcel) = TapTapGoodsDetail(
                parcel.readString(), parcel.readString(), TapTapPriceBean.CREATOR.createFromParcel(parcel), parcel.readString()
            )
            override fun newArray(size: Int) = arrayOfNulls<TapTapGoodsDetail>(size)
        }
    }
}
