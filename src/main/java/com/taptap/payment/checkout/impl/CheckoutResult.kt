/*
 * Models the three outcomes of a checkout as Parcelable subclasses of one sealed class: a finished
 * transaction, a failure with a response code and optional debug message, and a cancel. Each
 * subclass writes its own fields. Each has a nested Creator, exposed as a @JvmField CREATOR, that
 * reads those fields back in the same order.
 */
package com.taptap.payment.checkout.impl

import android.os.Parcel
import android.os.Parcelable
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapTapTransaction

/**
 * No subclass writes extra in writeToParcel, so a result read back from a Parcel has extra at its
 * default.
 */
sealed class CheckoutResult(
  open var extra: String = ""
) : Parcelable {

  class Succeed(val tapTapTransaction: TapTapTransaction) : CheckoutResult() {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
      out.writeParcelable(tapTapTransaction, flags)
    }

    class Creator : Parcelable.Creator<Succeed> {
      /**
       * The !! throws if the parcel yields null where the transaction was written.
       */
      override fun createFromParcel(parcel: Parcel) =
        Succeed(parcel.readParcelable(Succeed::class.java.classLoader)!!)

      override fun newArray(size: Int) = arrayOfNulls<Succeed>(size)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<Succeed> = Creator()
    }
  }

  class Failed(
    val tapPaymentResponseCode: TapPaymentResponseCode,
    val debugMessage: String?
  ) : CheckoutResult() {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
      // Field order here must match the reads in Failed.Creator: response code first, then the
      // nullable debug message.
      out.writeParcelable(tapPaymentResponseCode, flags)
      out.writeString(debugMessage)
    }

    class Creator : Parcelable.Creator<Failed> {
      override fun createFromParcel(parcel: Parcel) = Failed(
        parcel.readParcelable(Failed::class.java.classLoader)!!,
        parcel.readString()
      )

      override fun newArray(size: Int) = arrayOfNulls<Failed>(size)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<Failed> = Creator()
    }
  }

  class Cancel : CheckoutResult() {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
      // Cancel has no fields. It writes one int that its Creator reads and discards, keeping
      // writes and reads in step.
      parcel.writeInt(1)
    }

    class Creator : Parcelable.Creator<Cancel> {
      override fun createFromParcel(parcel: Parcel): Cancel {
        parcel.readInt()
        return Cancel()
      }

      override fun newArray(size: Int) = arrayOfNulls<Cancel>(size)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<Cancel> = Creator()
    }
  }
}
