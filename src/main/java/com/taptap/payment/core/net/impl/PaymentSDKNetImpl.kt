/*
 * Sends the payment SDK's checkout requests over one shared, lazily built TapHttp client and
 * returns each outcome as a Kotlin Result. Each operation builds a GET, or a JSON POST whose body
 * comes from its arguments, then runs it through newPaymentCall. newPaymentCall decodes a success
 * payload into the requested type and turns a failure envelope into a PaymentException by way of
 * handleFailedResult. authorize and confirmPaid run their request inside retry keyed on
 * ORDER_NOT_APPROVED. confirmPaid also caps the whole retry loop with a timeout and maps a
 * PROCESSING status to that code.
 */
package com.taptap.payment.core.net.impl

import android.text.TextUtils
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.CreateTradeResponseBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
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
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject

class PaymentSDKNetImpl : IPaymentNetExternal {

    /**
     * LazyThreadSafetyMode.NONE adds no locking, so if two threads touch httpClient for the first
     * time at once, each may build its own client.
     */
    val httpClient: TapHttp by lazy(LazyThreadSafetyMode.NONE) {
        // The read timeout is 10 * 1000L, which is 10,000 ms.
        TapHttp.newBuilder("TapPayment", "4.8.1")
            .setLogEnable(TapPaymentConfig.enableLog)
            .readTimeout(10 * 1000L)
            .enableAuthorization()
            .build()
    }

    override suspend fun getPaymentConfig(): Result<PaymentConfigBean> {
        // This is a GET with no body; the whole response payload is decoded as PaymentConfigBean.
        val httpParam = httpClient.get("/checkout/v1/payments-config")
        return httpParam.newPaymentCall<PaymentConfigBean>().enqueueResult()
    }

    override suspend fun createTrade(createTradeRequestBean: CreateTradeRequestBean): Result<CreateTradeResponseBean> {
        val httpParam = httpClient.postJson("/checkout/v1/create")
        // A null merchantId, description or extra is sent as an empty string, while
        // referenceOrderId, type, method and methodType are always written.
        val bodyObj = JSONObject().apply {
            put("merchant_id", createTradeRequestBean.merchantId ?: "")
            put("reference_order_id", createTradeRequestBean.referenceOrderId)
            // The enum constant's name is sent, not its ordinal.
            put("type", createTradeRequestBean.type.name)
            put("method", createTradeRequestBean.method)
            put("method_type", createTradeRequestBean.methodType)
            // price is encoded with TapJson and then parsed back into a JSONObject, so it nests as
            // an object rather than a quoted string. On failure the value is null, and org.json's
            // put with null removes the key, so price is left out of the body.
            put("price", try {
                JSONObject(TapJson.json.encodeToString(createTradeRequestBean.price))
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            })
            put("description", createTradeRequestBean.description ?: "")
            put("extra" , createTradeRequestBean.extra ?: "")
            // TextUtils.isEmpty is true for both null and "", so methodHash, deviceData and
            // paramsReturnUrl are only sent when they hold text.
            if (!TextUtils.isEmpty(createTradeRequestBean.methodHash)) {
                put("method_hash", createTradeRequestBean.methodHash)
            }
            if (!TextUtils.isEmpty(createTradeRequestBean.deviceData)) {
                put("device_data", createTradeRequestBean.deviceData)
            }
            if (!TextUtils.isEmpty(createTradeRequestBean.paramsReturnUrl)) {
                put("params_return_url", createTradeRequestBean.paramsReturnUrl)
            }
        }
        val bodyPram = httpParam.addBody(bodyObj)
        return bodyPram.newPaymentCall<CreateTradeResponseBean>().enqueueResult()
    }

    override suspend fun authorize(transactionId: String, paramsNonce: String): Result<TapTapTransaction> {
        // The request is built inside the retry lambda, so each attempt sends a fresh param and
        // body.
        return this.retry(ErrorCode.ORDER_NOT_APPROVED) {
            val httpParam = httpClient.postJson("/checkout/v1/authorize")
            val bodyObj = JSONObject().apply {
                put("transaction_id", transactionId)
                put("params_nonce", paramsNonce)
            }
            val bodyPram = httpParam.addBody(bodyObj)
            return@retry bodyPram.newPaymentCall<TapTapTransaction>().enqueueResult()
        }
    }

    override suspend fun queryPayInfo(bean: TapTapQueryInfoRequestBean): Result<QueryPayInfoResponseBean> {
        val httpParam = httpClient.postJson("/checkout/v1/pay")
        val bodyObj = JSONObject().apply {
            put("transaction_id", bean.transactionId)
            if (!TextUtils.isEmpty(bean.method)) {
                put("method", bean.method)
            }
            // method_type is sent whenever methodType is non-null, even if it is empty, unlike the
            // TextUtils checks around it.
            bean?.methodType?.let {
                put("method_type", it)
            }
            if (!TextUtils.isEmpty(bean.methodHash)) {
                put("method_hash", bean.methodHash)
            }
            // When tradePaymentParams is null the safe call yields null, which isEmpty treats as
            // empty, so device_data is omitted.
            if (!TextUtils.isEmpty(bean.tradePaymentParams?.deviceData)) {
                put("device_data", bean.tradePaymentParams?.deviceData)
            }
            if (!TextUtils.isEmpty(bean.tradePaymentParams?.returnUrl)) {
                put("params_return_url", bean.tradePaymentParams?.returnUrl)
            }
        }
        val bodyPram = httpParam.addBody(bodyObj)
        return bodyPram.newPaymentCall<QueryPayInfoResponseBean>().enqueueResult()
    }

    override suspend fun getProviderParams(): Result<ProviderParamsListBean> {
        // This GET mirrors getPaymentConfig; only the path and the decoded type differ.
        val httpParam = httpClient.get("/checkout/v1/params")
        return httpParam.newPaymentCall<ProviderParamsListBean>().enqueueResult()
    }

    override suspend fun confirmPaid(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?,
        timeOut: Long
    ): Result<TapTapTransaction> {
        // This guard only rejects when both IDs are null. For example, transactionId "" with
        // referenceOrderId null passes here, but the isNullOrBlank checks below then send a body
        // with neither ID.
        if (transactionId == null && referenceOrderId == null) {
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "Confirm Purchase transactionId and referenceOrderId is null"
                )
            )
        }
        // timeOut is in milliseconds and bounds every attempt together, not each one. On expiry
        // the running attempt is cancelled and withTimeoutOrNull returns null, and a value of zero
        // or less yields null at once.
        val result = withTimeoutOrNull(timeOut) {
            retry(ErrorCode.ORDER_NOT_APPROVED) {
                // The param and body are rebuilt on every retry attempt.
                val httpParam = httpClient.postJson("/checkout/v1/confirm")
                val bodyObj = JSONObject().apply {
                    if (!merchantId.isNullOrBlank()) {
                        put("merchant_id", merchantId)
                    }
                    if (!transactionId.isNullOrBlank()) {
                        put("transaction_id", transactionId)
                    }
                    if (!referenceOrderId.isNullOrBlank()) {
                        put("reference_order_id", referenceOrderId)
                    }
                }
                val bodyPram = httpParam.addBody(bodyObj)
                val callResult = bodyPram.newPaymentCall<TapTapTransaction>().enqueueResult()
                // A transport success still needs its status checked. SUCCESS falls through and
                // returns callResult unchanged, PROCESSING becomes a retryable ORDER_NOT_APPROVED
                // failure, and any other status becomes ORDER_VERIFY_ERROR, which does not match
                // the code passed to retry.
                if (callResult.isSuccess) {
                    val transaction = callResult.getOrThrow()
                    when (transaction.status) {
                        TapTapTransaction.TransactionState.SUCCESS -> {}
                        TapTapTransaction.TransactionState.PROCESSING -> {
                            return@retry Result.failure(
                                PaymentException(
                                    ErrorCode.ORDER_NOT_APPROVED,
                                    "Confirm Transaction processing"
                                )
                            )
                        }

                        else -> {
                            return@retry Result.failure(
                                PaymentException(
                                    ErrorCode.ORDER_VERIFY_ERROR,
                                    "Confirm Transaction status error, status:" + transaction.status.code
                                )
                            )
                        }
                    }
                }
                // A failed call result is returned as is, carrying whatever error newPaymentCall
                // produced.
                callResult
            }
        }
        // A null result here means the timeout fired, so a timeout is reported under
        // ORDER_VERIFY_ERROR rather than as a distinct code.
        return result
            ?: Result.failure(PaymentException(ErrorCode.ORDER_VERIFY_ERROR, "Confirm Purchase timeout"))

    }

    override suspend fun cancel(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<TapTapTransaction> {
        // Unlike confirmPaid, cancel has no check that any ID was given, so all-blank arguments
        // send an empty JSON object.
        val httpParam = httpClient.postJson("/checkout/v1/cancel")
        val bodyObj = JSONObject().apply {
            if (!merchantId.isNullOrBlank()) {
                put("merchant_id", merchantId)
            }
            if (!transactionId.isNullOrBlank()) {
                put("transaction_id", transactionId)
            }
            if (!referenceOrderId.isNullOrBlank()) {
                put("reference_order_id", referenceOrderId)
            }
        }
        val bodyPram = httpParam.addBody(bodyObj)
        return bodyPram.newPaymentCall<TapTapTransaction>().enqueueResult()
    }

    override suspend fun refund(
        merchantId: String?,
        transactionId: String?,
        referenceOrderId: String?
    ): Result<TapTapTransaction> {
        // refund builds its body the same way as cancel: each blank or null ID is omitted and
        // nothing is validated first.
        val httpParam = httpClient.postJson("/checkout/v1/refund")
        val bodyObj = JSONObject().apply {
            if (!merchantId.isNullOrBlank()) {
                put("merchant_id", merchantId)
            }
            if (!transactionId.isNullOrBlank()) {
                put("transaction_id", transactionId)
            }
            if (!referenceOrderId.isNullOrBlank()) {
                put("reference_order_id", referenceOrderId)
            }
        }
        val bodyPram = httpParam.addBody(bodyObj)
        return bodyPram.newPaymentCall<TapTapTransaction>().enqueueResult()
    }


    /**
     * Maps the server's error string to an ErrorCode. For example, "invalid_time" gives
     * TIME_NOT_SYNC, "access_denied" gives NOT_LOGIN, and unknown strings give
     * INTERNAL_SERVER_ERROR.
     */
    fun handleFailedResult(resError: TapHttpResponseError?): Throwable {
        resError?.let {  err ->
            val errorCode = when(err.error) {
                "business_code_error" -> {
                    // For business errors the numeric code is looked up instead. A null code
                    // becomes -1, and a code that fromInt does not know falls back to
                    // NETWORK_ERROR.
                    ErrorCode.fromInt(resError.code ?: -1) ?: ErrorCode.NETWORK_ERROR
                }
                "invalid_time" -> {
                    ErrorCode.TIME_NOT_SYNC
                }
                "access_denied" -> {
                    ErrorCode.NOT_LOGIN
                }
                else -> {
                    ErrorCode.INTERNAL_SERVER_ERROR
                }
            }
            // A null msg becomes an empty message rather than null.
            return PaymentException(errorCode, err.msg ?: "")
        }
        // This is reached only when no error body could be decoded, so the message points at a
        // schema mismatch.
        return  PaymentException(ErrorCode.INTERNAL_SERVER_ERROR,"Serialization exception, perhaps you should upgrade your version of TapPayment SDK.")
    }

    /**
     * The function is inline with a reified T, so decodeFromJsonElement can get T's serializer at
     * the call site; newPaymentCall must therefore stay inline.
     */
    inline fun <reified T: Any> AbsTapHttpParam<*>.newPaymentCall(): TapHttpCall<T> {
        return TapHttpCall<T>(
            this,
            TapHttpParser.SdkDefaultParser(object : ITapHttpResponseHandler<T> {

                override fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<T>? {
                    // A null response, or a null success flag, falls to the else branch and
                    // becomes INTERNAL_SERVER_ERROR.
                    when (response?.success) {
                        true -> {
                            // Returning null signals that the envelope is not a failure; building
                            // the typed value is left to parseData below.
                            return null
                        }

                        false -> {
                            // A failure envelope's data is decoded as TapHttpResponseError. If it
                            // is missing or does not decode, the result is a generic "Unknown
                            // error" instead of a thrown exception.
                            val data = response.data
                            val e = if (data != null) {
                                try {
                                    TapJson.json.decodeFromJsonElement<TapHttpResponseError>(data)
                                } catch (ex: Exception) {
                                    // The decode exception is only logged, and the caller sees the
                                    // generic error instead.
                                    TapLogger.loge("TapJson", throwable = ex)
                                    null
                                }
                            } else {
                                null
                            }

                            return if (e != null) {
                                Result.failure(handleFailedResult(e))
                            } else {
                                Result.failure(
                                    PaymentException(
                                        ErrorCode.INTERNAL_SERVER_ERROR,
                                        "Unknown error"
                                    )
                                )
                            }
                        }
                        else -> {
                            return Result.failure(
                                PaymentException(
                                    ErrorCode.INTERNAL_SERVER_ERROR,
                                    "Unknown error"
                                )
                            )
                        }
                    }
                }
            },
                parseData = {data ->
                    return@SdkDefaultParser data?.let {
                        try {
                            // A payload that does not match T is logged and yields null instead of
                            // throwing.
                            TapJson.json.decodeFromJsonElement<T>(data)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                    }
                }
            ),
            TapHttpRetry.NoneRetry()
        )
    }

    /**
     * Delegates to the IPaymentNetExternal default; authorize and confirmPaid call it with
     * ORDER_NOT_APPROVED as the code to repeat on.
     */
    override suspend fun <T> retry(code: ErrorCode, function: suspend () -> Result<T>): Result<T> {
        return super.retry(code, function)
    }
}
