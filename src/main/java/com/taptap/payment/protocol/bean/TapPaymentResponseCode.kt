/*
 * Public payment outcome codes, each with a fixed integer value that a Parcel does not carry: only
 * the constant name is written, and reading needs that exact name.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * Public outcome of a payment call; parcelled by name so CheckoutResult can carry it.
 */
enum class TapPaymentResponseCode(val value: Int) : Parcelable {
    OK(0),
    USER_CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    /**
     * The values skip 8 to 11; each one is fixed per constant, not by position.
     */
    NETWORK_ERROR(12),
    FEATURE_NOT_SUPPORTED(-2),
    LOGIN_CANCEL(100),
    LOGIN_ERROR(101),
    ILLEGAL_ARGUMENT(102),
    RATE_LIMIT_EXCEEDED(103),
    PAYMENT_ALREADY_PAID(104),
    NOT_LOGIN(105);

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TapPaymentResponseCode> {
            // valueOf throws on a name with no matching constant.
            override fun createFromParcel(parcel: Parcel) = valueOf(parcel.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<TapPaymentResponseCode>(size)
        }
    }
}
