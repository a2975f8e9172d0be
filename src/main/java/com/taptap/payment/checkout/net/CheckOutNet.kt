/*
 * Sends checkout requests to the payments endpoint and turns the replies into Result values.
 * checkout builds a JSON body from the optional params and sends it through a call from
 * newPaymentCall. That call pairs a handler, which maps unsuccessful replies to PaymentException
 * through handleFailedResult, with a decoder for the requested type. One HTTP client is shared by
 * every call and is built on first use.
 */
package com.taptap.payment.checkout.net

import android.text.TextUtils
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.bean.CheckoutBean
import com.taptap.payment.protocol.config.TapPaymentConfig
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject
import kotlin.LazyThreadSafetyMode

object CheckOutNet {

    /**
     * NONE mode adds no locking around the builder, which runs on the first read of httpClient.
     */
    val httpClient: TapHttp by lazy(LazyThreadSafetyMode.NONE) {
        TapHttp.newBuilder("TapPayment", "4.8.1")
            .setLogEnable(TapPaymentConfig.enableLog)
            .enableAuthorization()
            .build()
    }


    suspend fun checkout(params: TapTapCheckOutParams?): Result<CheckoutBean> {
        val param = httpClient.postJson(
            "/checkout/v1/payments"
        )
        // A string field is written only when non-null and non-empty, because TextUtils.isEmpty
        // treats null as empty; for example, an extra of "" is left out.
        val jsonObject = JSONObject()
        if (!TextUtils.isEmpty(params?.merchantId)) {
            jsonObject.put("merchant_id", params?.merchantId ?: "")
        }
        if (!TextUtils.isEmpty(params?.referenceOrderId)) {
            jsonObject.put("reference_order_id", params?.referenceOrderId ?: "")
        }
        if (!TextUtils.isEmpty(params?.extra)) {
            jsonObject.put("extra", params?.extra ?: "")
        }
        if (!TextUtils.isEmpty(params?.description)) {
            jsonObject.put("description", params?.description ?: "")
        }
        // The encoded price is parsed back into a JSONObject so it nests as an object, not as a
        // quoted string; goods_detail below is handled the same way.
        if (params?.totalPrice != null) {
            val price = try {
                TapJson.json.encodeToString(params.totalPrice)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
            jsonObject.put("price", JSONObject(price ?: ""))
        }
        if (params?.goodsDetail != null) {
            val goodsDetail = try {
                TapJson.json.encodeToString(params.goodsDetail)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
            jsonObject.put("goods_detail", JSONObject(goodsDetail ?: ""))
        }
        // The enum constant's name is sent as the type. With a null businessType or null params,
        // JSONObject.put stores nothing, so null params give an empty body.
        jsonObject.put("type", params?.businessType?.name)
        val call = param.addBody(jsonObject).newPaymentCall<CheckoutBean>()
        return call.enqueueResult()
    }

    /**
     * Maps a decoded server error to a PaymentException. invalid_time and access_denied get fixed
     * codes, business_code_error uses the numeric code, and any other error string becomes
     * INTERNAL_SERVER_ERROR. Null input gets INTERNAL_SERVER_ERROR with an upgrade hint.
     */
    fun handleFailedResult(e: TapHttpResponseError?): Throwable {
        if (e == null) {
            return PaymentException(
                ErrorCode.INTERNAL_SERVER_ERROR,
                "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
            )
        }

        val errorCode = when (e.error) {
            "invalid_time" -> ErrorCode.TIME_NOT_SYNC
            "access_denied" -> ErrorCode.NOT_LOGIN
            "business_code_error" -> {
                // A missing code is passed as -1, and whenever fromInt returns null the result is
                // NETWORK_ERROR.
                ErrorCode.fromInt(e.code ?: -1) ?: ErrorCode.NETWORK_ERROR
            }

            else -> ErrorCode.INTERNAL_SERVER_ERROR
        }
        return PaymentException(errorCode, e.msg ?: "")
    }

    /**
     * Inline and reified so that T is available at runtime for decodeFromJsonElement in both the
     * handler and the decoder.
     */
    inline fun <reified T> AbsTapHttpParam<*>.newPaymentCall(): TapHttpCall<T> {
        val parser = TapHttpParser.SdkDefaultParser(
            object : ITapHttpResponseHandler<T> {
                override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<T>? {
                    // A response whose success is true makes this handler return null. Only a
                    // false or missing success flag produces a failure Result.
                    if (response?.success != true) {
                        // When success is false, data is decoded as TapHttpResponseError. If data
                        // is null or cannot be decoded, the result is "Unknown error", as it is
                        // for a null response or a null flag.
                        val throwable: Throwable = if (response?.success == false) {
                            val error = response.data?.let {
                                try {
                                    TapJson.json.decodeFromJsonElement<TapHttpResponseError>(it)
                                } catch (e: Exception) {
                                    TapLogger.loge("TapJson", throwable = e)
                                    null
                                }
                            }
                            (error?.let { handleFailedResult(error) }
                                ?: PaymentException(
                                    ErrorCode.INTERNAL_SERVER_ERROR,
                                    "Unknown error"
                                ))
                        } else {
                            PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, "Unknown error")
                        }
                        return Result.failure(throwable)
                    }
                    return null
                }
            },
            // decodes the response body into the requested type, null on failure
            { body: JsonObject? ->
                body?.let {
                    try {
                        TapJson.json.decodeFromJsonElement<T>(it)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                }
            }
        )
        return TapHttpCall(this, parser, TapHttpRetry.NoneRetry())
    }
}
