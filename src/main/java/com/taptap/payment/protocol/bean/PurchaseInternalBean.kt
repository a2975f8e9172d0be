/*
 * Decodes an order record from the payment server, mapping snake_case keys to Kotlin names and
 * giving a default to every field but id. Its state enum has a custom serializer, so the order's
 * status crosses JSON as a plain integer code.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * An order as the payment server records it; state travels as its numeric code.
 */
@Serializable
data class PurchaseInternalBean(
    val id: String,
    val state: State = State.UNKNOWN,
    @SerialName("obfuscated_account_id")
    val obfuscatedAccountId: String? = null,
    @SerialName("item_id")
    val itemId: String? = null,
    val quantity: Int = 1,
    @SerialName("order_token")
    val orderToken: String? = null,
    @SerialName("purchase_token")
    val purchaseToken: String? = null,
    @SerialName("purchase_time")
    val purchaseTime: Long = 0L,
    val price: TapTapPriceBean = TapTapPriceBean(),
    @SerialName("order_url")
    val orderUrl: String? = null,
    @SerialName("transaction_id")
    val transactionId: String? = null,
) {
    /**
     * The custom serializer replaces the default one, which would encode the constant's name.
     */
    @Serializable(with = State.Serializer::class)
    enum class State(val code: Int) {
        UNKNOWN(0),
        PAYMENT_PENDING(1),
        PAID(2),
        COMPLETED(3);

        internal class Serializer : KSerializer<State> {
            /**
             * The descriptor declares a plain INT, matching what serialize writes.
             */
            override val descriptor = PrimitiveSerialDescriptor(State::class.qualifiedName ?: "", PrimitiveKind.INT)
            /**
             * A code with no matching constant decodes as UNKNOWN rather than failing: 7 becomes
             * UNKNOWN, while 2 becomes PAID.
             */
            override fun deserialize(decoder: Decoder): State = decoder.decodeInt().let { code -> values().find { it.code == code } ?: UNKNOWN }
            /**
             * Writes the constant's code, so PAID goes out as 2.
             */
            override fun serialize(encoder: Encoder, value: State) = encoder.encodeInt(value.code)
        }
    }
}
