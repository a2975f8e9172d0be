/*
 * Decodes a payment API reply into one of two variants: Success, which carries a payload of the
 * caller's type, or Failed, which carries a ResultErrorBean. The companion's serializer() builds a
 * Serializer for the payload type. That Serializer reads the JSON "success" flag and picks the
 * matching variant's serializer before any other field is decoded.
 */
package com.taptap.payment.checkout.net.bean

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
public sealed class PaymentNetResponse<T> {

  @Serializable
  public data class Success<T>(public var data: T) : PaymentNetResponse<T>()

  @Serializable
  public data class Failed(public var data: ResultErrorBean) : PaymentNetResponse<ResultErrorBean>()

  class Serializer<T : Any>(private val serializer: KSerializer<T>) :
      JsonContentPolymorphicSerializer<PaymentNetResponse<*>>(PaymentNetResponse::class) {

    // 当`success`为`true`时,data赋值为提供的序列化器;为false时,则反序列化为`Failed`.
    // 提供序列化器是用来反序列化为特定类型的对象.
    public override fun selectDeserializer(element: JsonElement): KSerializer<out PaymentNetResponse<*>> {
      // A missing "success" key gives null and falls to the else branch, so such replies throw
      // instead of defaulting to either variant.
      return when (element.jsonObject["success"]?.jsonPrimitive?.boolean) {
        true -> Success.serializer(serializer)
        false -> Failed.serializer()
        else -> throw SerializationException("RESPONSE data structure is invalid")
      }
    }
  }

  public var success: String = ""

  public companion object {

    /**
     * The reified type lets callers write serializer<Foo>(), so Foo's serializer is resolved at
     * the call site and used for Success's data.
     */
    public inline fun <reified T : Any> serializer(): Serializer<T> {
      return Serializer(kotlinx.serialization.serializer<T>())
    }

  }
}
