/*
 * Response code plus optional debug text, parcelled as the nested code followed by the message.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * A response code with an optional message for developers.
 */
data class TapPaymentResult(
    val responseCode: TapPaymentResponseCode,
    val debugMessage: String? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // writeParcelable records the enum's class name before its own writeToParcel, which lets
        // readParcelable find the CREATOR.
        out.writeParcelable(responseCode, flags)
        out.writeString(debugMessage)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TapPaymentResult> {
            override fun createFromParcel(parcel: Parcel) = TapPaymentResult(
                parcel.readParcelable(TapPaymentResult::class.java.classLoader)!!,
                parcel.readString()
            )
            override fun newArray(size: Int) = arrayOfNulls<TapPaymentResult>(size)
        }
    }
}
