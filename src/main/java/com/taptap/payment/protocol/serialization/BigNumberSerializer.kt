/*
 * Provides one kotlinx.serialization serializer per primitive wire type. Each one reads that
 * primitive into a BigDecimal and writes a BigDecimal back as it, and a property picks its
 * encoding by naming one of the nested objects in @Serializable(with = ...). All of them share
 * Base, which derives the descriptor from each object's kind.
 */
package com.taptap.payment.protocol.serialization

import java.math.BigDecimal
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * 以不同基本数据类型读写 BigDecimal 的序列化器
 */
class BigNumberSerializer {

    interface Base : KSerializer<BigDecimal> {
        val kind: PrimitiveKind
        /**
         * Builds a fresh descriptor on each access, named from "BigNumber" plus the kind; SHORT
         * and INT replace it with one stored descriptor of the same form.
         */
        override val descriptor: SerialDescriptor
            get() = PrimitiveSerialDescriptor("BigNumber$kind", kind)
    }

    object BYTE : Base {
        override val kind: PrimitiveKind.BYTE = PrimitiveKind.BYTE
        override fun deserialize(decoder: Decoder): BigDecimal = decoder.decodeByte().toLong().toBigDecimal()
        /**
         * Narrowing drops any fraction and keeps only the low bits, so 1.9 is written as 1 and 300
         * as 44; SHORT, INT and LONG narrow the same way at their own widths.
         */
        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeByte(value.toByte())
    }

    object SHORT : Base {
        override val kind: PrimitiveKind.SHORT = PrimitiveKind.SHORT
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("BigNumber$kind", kind)

        override fun deserialize(decoder: Decoder): BigDecimal =
            decoder.decodeShort().toLong().toBigDecimal()

        override fun serialize(encoder: Encoder, value: BigDecimal) =
            encoder.encodeShort(value.toShort())
    }

    object INT : Base {
        override val kind: PrimitiveKind.INT = PrimitiveKind.INT
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("BigNumber$kind", kind)

        override fun deserialize(decoder: Decoder): BigDecimal = decoder.decodeInt().toBigDecimal()
        override fun serialize(encoder: Encoder, value: BigDecimal) =
            encoder.encodeInt(value.toInt())
    }

    object LONG : Base {
        override val kind: PrimitiveKind.LONG = PrimitiveKind.LONG
        override fun deserialize(decoder: Decoder): BigDecimal =
            decoder.decodeLong().toBigDecimal()

        override fun serialize(encoder: Encoder, value: BigDecimal) =
            encoder.encodeLong(value.toLong())
    }

    object FLOAT : Base {
        override val kind: PrimitiveKind.FLOAT = PrimitiveKind.FLOAT
        /**
         * Float and Double convert through their decimal string form, so a read 0.1 becomes
         * exactly 0.1 rather than its binary expansion; NaN or infinity throws.
         */
        override fun deserialize(decoder: Decoder): BigDecimal = decoder.decodeFloat().toBigDecimal()
        override fun serialize(encoder: Encoder, value: BigDecimal) =
            encoder.encodeFloat(value.toFloat())
    }

    object DOUBLE : Base {
        override val kind: PrimitiveKind.DOUBLE = PrimitiveKind.DOUBLE
        override fun deserialize(decoder: Decoder): BigDecimal = decoder.decodeDouble().toBigDecimal()
        override fun serialize(encoder: Encoder, value: BigDecimal) = encoder.encodeDouble(value.toDouble())
    }

    object STRING : Base {
        override val kind: PrimitiveKind.STRING = PrimitiveKind.STRING
        /**
         * Non-numeric text makes toBigDecimal throw NumberFormatException.
         */
        override fun deserialize(decoder: Decoder): BigDecimal = decoder.decodeString().toBigDecimal()
        override fun serialize(encoder: Encoder, value: BigDecimal) =
            encoder.encodeString(value.toPlainString())
    }
}
