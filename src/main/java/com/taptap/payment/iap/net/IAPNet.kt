/*
 * Wraps the payment backend endpoints as suspend functions that return Result instead of throwing.
 * Every request uses the shared, lazily built httpClient and goes through newPaymentCall.
 * newPaymentCall turns a success=false envelope into a PaymentException via handleFailedResult and
 * decodes the body into the reified type. Products.query splits large id lists into parallel
 * batches under one timeout and merges their results. The Orders calls map one-to-one onto order
 * endpoints, except get, which combines retry with a timeout to poll until an order is paid.
 */
package com.taptap.payment.iap.net

import android.text.TextUtils
import com.taptap.payment.checkout.net.bean.CreateOrderRequestBean
import com.taptap.payment.checkout.net.bean.UnfinishedOrderListBean
import com.taptap.payment.iap.api.bean.ProductDetailListBean
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject
import java.io.IOException

internal object IAPNet {

    /**
     * Built on first access, under a lock, by invoking HttpClientFactory; every endpoint below
     * shares this one instance.
     */
    val httpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED, HttpClientFactory)

    /**
     * A null envelope means the error body could not be decoded, so it is reported as an internal
     * error. Otherwise the error string picks the code. For business_code_error, the numeric code
     * is looked up with ErrorCode.fromInt; a missing code becomes -1, and any lookup that returns
     * null falls back to NETWORK_ERROR.
     */
    fun handleFailedResult(e: TapHttpResponseError?) : Throwable {
        return if (e == null) {
            PaymentException(
                ErrorCode.INTERNAL_SERVER_ERROR,
                "Serialization exception, perhaps you should upgrade your version of TapPayment SDK."
            )
        } else {
            val errorCode = when (e.error) {
                "business_code_error" -> ErrorCode.fromInt(e.code?:-1) ?:ErrorCode.NETWORK_ERROR
                "invalid_time" -> ErrorCode.TIME_NOT_SYNC
                "access_denied" -> ErrorCode.NOT_LOGIN
                else -> ErrorCode.INTERNAL_SERVER_ERROR
            }
            // A missing msg gives an empty message, not null.
            PaymentException(errorCode, e.msg?:"")
        }
    }

    /**
     * Must be inline with a reified T so that decodeFromJsonElement can resolve T's serializer at
     * the call site. The handler returns null only when success is true. A false flag yields the
     * decoded server error. A missing response or flag yields a generic failure.
     */
    inline fun <reified T> AbsTapHttpParam<*>.newPaymentCall(): TapHttpCall<T> {
        val parser = TapHttpParser.SdkDefaultParser(
            object : ITapHttpResponseHandler<T> {
                override fun handleResponse(response: TapHttpResponse<JsonObject?>?): Result<T>? {
                    val success = response?.success
                    if (success == true) {
                        return null
                    } else {
                        if (success == false) {
                            // A decoding failure is logged and treated like an absent error body,
                            // which ends in the "Unknown error" failure below.
                            val responseError = try {
                                response?.data?.let {
                                    TapJson.json.decodeFromJsonElement<TapHttpResponseError?>(it)
                                }
                            } catch (e: Exception) {
                                TapLogger.loge("TapJson", throwable = e)
                                null
                            }
                            return if (responseError != null) {
                                Result.failure(handleFailedResult(responseError))
                            } else {
                                Result.failure(
                                    PaymentException(
                                        ErrorCode.INTERNAL_SERVER_ERROR,
                                        "Unknown error"
                                    )
                                )
                            }
                        } else {
                            // Reached when the response or its success flag is null.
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
            { body: JsonObject? ->
                body?.let {
                    // A null or undecodable body yields null instead of throwing; the exception is
                    // only logged.
                    try {
                        TapJson.json.decodeFromJsonElement<T?>(it)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    }
                }
            },
        )
        // No retries happen at the HTTP layer; callers that need them wrap the call in retry().
        val retry = TapHttpRetry.NoneRetry<T>()
        return TapHttpCall<T>(this, parser, retry)
    }

    /**
     * Runs function up to four times (i = 0..3) and stops at the first success. It waits only
     * after an IOException, or after a PaymentException whose code equals code; any other failure
     * is retried at once. The wait starts at 1000 ms and doubles, capped at 2000. With a matching
     * failure every time, it waits 1 s, 2 s, 2 s and 2 s, the last wait coming after the final
     * attempt.
     */
    suspend fun <T> retry(code: ErrorCode? = null,function: suspend () -> Result<T>) : Result<T> {

        var delayTime = 1000L //1s
        val maxDelayTime = 2000L
        val maxRetryCount = 3
        var lastResult : Result<T>? = null
        for (i in 0..maxRetryCount) {
            val result = function()
            lastResult = result
            val exception = result.exceptionOrNull()
            var haveToDelay = false
            if(exception is PaymentException) {
                if(code!=null) {
                    if(exception.code==code) {
                        haveToDelay=true
                    }
                }
            }
            if(exception is IOException) {
                haveToDelay= true
            }
            if(haveToDelay) {
                delay(delayTime)
                delayTime = (delayTime * 2.0).toLong().coerceAtMost(maxDelayTime)
            }
            if(result.isSuccess) {
                break
            }

        }
        return lastResult ?: Result.failure(
            PaymentException(ErrorCode.NETWORK_ERROR, "Network error")
        )
    }

    object Products {

        /**
         * One GET for at most one batch. The ids are sent comma-joined, a null aid is sent as an
         * empty string, and open_id comes from the current login.
         */
        private suspend fun queryBatch(
            productIds: Array<String>,
             aid: String?
        ): Result<ProductDetailListBean> {
            return IAPNet.httpClient
                .get("/iap/v1/products")
                .addQuery("product_ids", productIds.joinToString(","))
                .addQuery("client_id", aid ?: "")
                .addQuery("open_id", TapPaymentLoginUtils.openId)
                .newPaymentCall<ProductDetailListBean>()
                .enqueueResult()
        }

        suspend fun query(
            productIds: Array<String>,
            aid: String?
        ): Result<ProductDetailListBean> = coroutineScope {
            // Lists of up to 100 ids use a single request with no extra timeout.
            if (productIds.size <= 100) {
                return@coroutineScope queryBatch(productIds, aid)
            }
            // 超过 100 条按 100 个一组批处理
            val chunks = productIds.toList().chunked(100)
            val timeout = 30_000L
            // The 30 s limit covers all batches together. If they have not all finished, the
            // pending requests are cancelled and the query fails with NETWORK_ERROR.
            val listBeanList = withTimeoutOrNull(timeout) {
                val deferredList = chunks.map { chunk ->
                    async {
                        queryBatch(chunk.toTypedArray(), aid)
                    }
                }
                deferredList.awaitAll()
            } ?: return@coroutineScope Result.failure(
                PaymentException(
                    ErrorCode.NETWORK_ERROR,
                    "Query products timeout"
                )
            )
            // 合并结果
            val mergedAppInfo = listBeanList.firstOrNull { it.getOrNull()?.appInfo != null }?.getOrNull()?.appInfo
            val mergedList = listBeanList.flatMap { it.getOrNull()?.list ?: emptyList() }
            val mergedUnavailable = listBeanList.flatMap {
                it.getOrNull()?.unavailableProductIds ?: emptyList()
            }
            // A single failed batch fails the whole query with the first failure in chunk order,
            // and the merged data is dropped.
            listBeanList.forEach { result ->
                result.exceptionOrNull()?.let { throwable ->
                    return@coroutineScope Result.failure(throwable)
                }
            }
            return@coroutineScope Result.success(
                ProductDetailListBean(
                    list = mergedList,
                    unavailableProductIds = mergedUnavailable,
                    appInfo = mergedAppInfo
                )
            )
        }
    }

    object Orders {

        /**
         * The extra field is sent only when it is non-null and non-empty.
         */
        suspend fun create(bean: CreateOrderRequestBean): Result<PurchaseInternalBean> {
            val json = JSONObject()
            json.put("goods_open_id", bean.item)
            if (!TextUtils.isEmpty(bean.extra)) {
                json.put("extra", bean.extra ?: "")
            }
            return IAPNet.httpClient
                .postJson("/order/v2/create")
                .addBody(json)
                .newPaymentCall<PurchaseInternalBean>()
                .enqueueResult()
        }

        /**
         * Polls the order detail until its state is PAID or COMPLETED. UNKNOWN and PAYMENT_PENDING
         * become ORDER_NOT_APPROVED, which retry waits on before asking again. Any other state
         * becomes ORDER_VERIFY_ERROR and is retried without waiting. The whole loop is bounded by
         * timeout (10000 ms by default); running out yields ORDER_VERIFY_ERROR with a timeout
         * message.
         */
        suspend fun get(orderId: String, timeout: Long = 10000) : Result<PurchaseInternalBean> {
           return withTimeoutOrNull(timeout) {
                retry(ErrorCode.ORDER_NOT_APPROVED) {
                    val result = IAPNet.httpClient
                        .get("/order/v1/detail")
                        .addQuery("order_id", orderId)
                        .newPaymentCall<PurchaseInternalBean>()
                        .enqueueResult()
                    // A fetched order that is not yet paid is turned into a failure here so that
                    // retry sees it and keeps polling.
                    result.fold(
                        onSuccess = {
                            when (it.state) {
                                PurchaseInternalBean.State.PAID,
                                PurchaseInternalBean.State.COMPLETED -> {
                                    Result.success(it)
                                }
                                PurchaseInternalBean.State.UNKNOWN,
                                PurchaseInternalBean.State.PAYMENT_PENDING -> {
                                    Result.failure(
                                        PaymentException(
                                            ErrorCode.ORDER_NOT_APPROVED,
                                            "Confirm Purchase didn't Pay "
                                        )
                                    )
                                }
                                else -> {
                                    // The state's code is added to the message to identify the
                                    // unexpected status.
                                    Result.failure(
                                        PaymentException(
                                            ErrorCode.ORDER_VERIFY_ERROR,
                                            "Confirm Purchase status error, status:" + it.state.code
                                        )
                                    )
                                }
                            }
                        },
                        onFailure = {
                            Result.failure(it)
                        }
                    )
                }
            } ?: Result.failure(
                PaymentException(
                    ErrorCode.ORDER_VERIFY_ERROR,
                    "Confirm Purchase timeout"
                )
            )
        }

        /**
         * The response is kept as a raw JsonElement because no field of it is read. With org.json,
         * a null orderId leaves the order_id key out of the body.
         */
        suspend fun close(orderId: String?): Result<JsonElement> {
            return IAPNet.httpClient
                .postJson("/order/v1/close")
                .addBody(JSONObject().apply {
                    put("order_id", orderId)
                })
                .newPaymentCall<JsonElement>()
                .enqueueResult()
        }

        suspend fun queryUnfinished(
            clientId: String?,
            openId: String?
        ): Result<UnfinishedOrderListBean> {
            // Both values go straight into the query, with no defaulting of null as queryBatch
            // does for client_id.
            return IAPNet.httpClient
                .get("/order/v1/unfinished-list")
                .addQuery("client_id", clientId)
                .addQuery("open_id", openId)
                .newPaymentCall<UnfinishedOrderListBean>()
                .enqueueResult()
        }

        /**
         * With org.json, a null orderId or purchaseToken leaves that key out of the posted body.
         */
        suspend fun finish(orderId: String?,purchaseToken: String?): Result<PurchaseInternalBean> {
            val json = JSONObject()
            json.put("order_id", orderId)
            json.put("purchase_token", purchaseToken)
            return IAPNet.httpClient
                .postJson("/order/v1/finish")
                .addBody(json)
                .newPaymentCall<PurchaseInternalBean>()
                .enqueueResult()
        }
    }

}
