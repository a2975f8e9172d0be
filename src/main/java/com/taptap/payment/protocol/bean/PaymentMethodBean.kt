/*
 * A server-listed payment method carried as JSON through kotlinx serialization and as a Parcel
 * through a hand-written writeToParcel and CREATOR, which must stay field-for-field in step.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One payment method as the server lists it. stripeNewCardParams is filled on the device only.
 */
@Serializable
data class PaymentMethodBean(
    val method: String,
    val provider: String? = null,
    val type: Type? = null,
    val text: String? = null,
    val icon: String? = null,
    val activated: Boolean = true,
    val price: TapTapPriceBean = TapTapPriceBean(),
    @SerialName("method_hash")
    val methodHash: String? = null,
) : Parcelable {

    /**
     * Transient keeps it out of JSON, and writeToParcel skips it, so either round trip returns it
     * as null.
     */
    @Transient
    var stripeNewCardParams: Any? = null

    enum class Type {
        CHECKOUT_PAYMENT,
        AUTO_DEBIT_ADD,
        AUTO_DEBIT_PAY
    }

    override fun describeContents() = 0

    /**
     * Parcel data is positional, so these writes must match createFromParcel's reads in order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(method)
        out.writeString(provider)
        // The enum travels by name and null as a null string; valueOf turns the name back.
        out.writeString(type?.name)
        out.writeString(text)
        out.writeString(icon)
        out.writeInt(if (activated) 1 else 0)
        // The price is written inline and read back by TapTapPriceBean.CREATOR at this position.
        price.writeToParcel(out, flags)
        out.writeString(methodHash)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PaymentMethodBean> {
            override fun createFromParcel(parcel: Parcel) = PaymentMethodBean(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()?.let { Type.valueOf(it) },
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() == 1,
                TapTapPriceBean.CREATOR.createFromParcel(parcel),
                parcel.readString()
            )
            override fun newArray(size: Int) = arrayOfNulls<PaymentMethodBean>(size)
        }
    }
}
