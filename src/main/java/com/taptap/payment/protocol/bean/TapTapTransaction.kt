/*
 * Holds one payment transaction that is decoded from JSON with kotlinx.serialization and passed
 * between Android components as a Parcel. In JSON, the status is an integer code that is turned
 * into a TransactionState. In a Parcel, the status is stored by its enum name. writeToParcel and
 * Creator.createFromParcel must keep the same field order. Each nullable field except method is
 * preceded by an int flag, where 0 means null and 1 means a value follows.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonNames

/**
 * 支付创建请求结果
 */
@Serializable
data class TapTapTransaction (
    /**
     * 支付凭证ID
     */
    @SerialName("transaction_id")
    var transactionId: String,

    /**
     * 引用ID
     */
    @SerialName("reference_order_id")
    var referenceOrderId: String,

    /**
     * 支付状态
     */
    @JsonNames("status")
    var status: TransactionState = TransactionState.UNKNOWN,

    /**
     * 支付描述
     */
    var description: String? = null,

    /**
     * 价格对象
     */
    var price: TapTapPriceBean? = null,

    /**
     * 扩展字段
     */
    var extra: String? = null,

    /**
     * 创建时间
     */
    @SerialName("create_time")
    var createTime: Long? = null,

    /**
     * 更新时间
     */
    @SerialName("update_time")
    var updateTime: Long? = null,

    /**
     * 支付方式
     */
    var method: PaymentMethodBean? = null,

    /**
     * 支付类型
     */
    @JsonNames("type")
    var businessType: PaymentBusinessType? = null
): Parcelable {
    /**
     * The custom serializer keeps the status as its integer code in JSON, not as the constant
     * name.
     */
    @Serializable(with = TransactionState.Serializer::class)
    enum class TransactionState(
        val code: Int
    ) {
        UNKNOWN(0),

        PROCESSING(10),

        SUCCESS(11),

        FAILURE(12),

        REFUNDING(20),

        REFUND_SUCCESS(21),

        REFUND_FAILED(22);

        companion object {
            /**
             * 按照 code 获取对应的 TransactionState。
             */
            fun fromCode(code: Int): TransactionState {
                // Linear search over the constants; for example, 21 gives REFUND_SUCCESS, while an
                // unlisted code such as 13 falls back to UNKNOWN instead of throwing.
                return values().find {
                    it.code == code
                } ?: UNKNOWN
            }
        }

        internal class Serializer:
            KSerializer<TransactionState> {
            /**
             * Declares the value as a primitive INT, so JSON shows a bare number.
             */
            override val descriptor =
                PrimitiveSerialDescriptor(
                    TransactionState::class.qualifiedName ?: "",
                    PrimitiveKind.INT
                )

            /**
             * Unknown codes decode to UNKNOWN through fromCode, so new server-side states do not
             * fail parsing.
             */
            override fun deserialize(decoder: Decoder): TransactionState =
                fromCode(decoder.decodeInt())

            override fun serialize(encoder: Encoder, value: TransactionState) =
                encoder.encodeInt(value.code)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * True only for SUCCESS; a transaction in any refund state returns false here.
     */
    fun isPaid(): Boolean {
        return status == TransactionState.SUCCESS
    }

    /**
     * True only once a refund has succeeded; REFUNDING and REFUND_FAILED return false.
     */
    fun isRefund(): Boolean {
        return status == TransactionState.REFUND_SUCCESS
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(transactionId)
        out.writeString(referenceOrderId)
        // Stored by enum name; the reader passes it to valueOf, which throws if the name does not
        // match a constant.
        out.writeString(status.name)
        out.writeString(description)
        // Local copy lets the mutable property be smart-cast after the null check.
        val price = this.price
        if (price == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // Price fields are written inline with no class name, so the reader must call
            // TapTapPriceBean's creator directly.
            price.writeToParcel(out, flags)
        }
        out.writeString(extra)
        val createTime = this.createTime
        if (createTime == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(createTime)
        }
        val updateTime = this.updateTime
        if (updateTime == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(updateTime)
        }
        // writeParcelable records null itself, so no separate flag is written here.
        out.writeParcelable(method, flags)
        if (businessType == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The safe call is needed because a var property cannot be smart-cast.
            out.writeString(businessType?.name)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TapTapTransaction> = Creator()
    }

    class Creator : Parcelable.Creator<TapTapTransaction> {
        override fun createFromParcel(parcel: Parcel): TapTapTransaction {
            // Arguments are read in exactly the order writeToParcel wrote them; the first three
            // non-null reads fail if the parcel holds null there.
            return TapTapTransaction(
                parcel.readString()!!,
                parcel.readString()!!,
                TransactionState.valueOf(parcel.readString()!!),
                parcel.readString(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    TapTapPriceBean.CREATOR.createFromParcel(parcel)
                },
                parcel.readString(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readLong()
                },
                if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readLong()
                },
                parcel.readParcelable(TapTapTransaction::class.java.classLoader),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    PaymentBusinessType.valueOf(parcel.readString()!!)
                }
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<TapTapTransaction>(size)
    }
}
