/*
 * Carries out in-app purchases by chaining login, server order creation, a checkout screen and a
 * final order lookup, and also queries products, unfinished purchases and finishes purchases.
 * launchBillingFlow checks its input and returns at once, while the purchase outcome arrives later
 * through PurchaseUpdatedListener, via requestLogin, processIAP and handelResult in that order.
 * Network calls run on Dispatchers.IO inside coroutines started on MainScope, so their results are
 * handled after switching back to the main dispatcher. Failures become TapPaymentResult codes,
 * using PaymentException.to() when the error is one. The only mutable state is allowHardware,
 * which is read each time a checkout is built.
 */
package com.taptap.payment.iap.impl

import android.app.Activity
import android.content.Context
import com.taptap.payment.checkout.api.TapCheckResultCallback
import com.taptap.payment.checkout.api.TapTapCheckOut
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.bean.CreateOrderRequestBean
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.iap.api.BillingFlowParams
import com.taptap.payment.iap.api.FinishPurchaseParams
import com.taptap.payment.iap.api.FinishPurchaseResponseListener
import com.taptap.payment.iap.api.ITapIAP
import com.taptap.payment.iap.api.ProductDetailsResponseListener
import com.taptap.payment.iap.api.PurchaseUpdatedListener
import com.taptap.payment.iap.api.PurchasesResponseListener
import com.taptap.payment.iap.api.QueryProductDetailsParams
import com.taptap.payment.iap.entity.toApiBean
import com.taptap.payment.iap.net.IAPNet
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.payment.protocol.utils.report
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

class TapTapIAPImpl : ITapIAP {
    /**
     * Turns a checkout result into the listener callback. On OK the checkout's word alone is not
     * passed on: the order is fetched again by id and the listener gets the fetched order, or
     * ERROR with the failure message. Any other code is forwarded unchanged with no purchase. A
     * null orderId is sent to the server as an empty string.
     */
    fun handelResult(result: TapPaymentResult, orderId: String?, listener: PurchaseUpdatedListener?) {
        if (result.responseCode == TapPaymentResponseCode.OK) {
            MainScope().launch {
                withContext(Dispatchers.IO) {
                    IAPNet.Orders.get(orderId ?: "")
                }.onSuccess {
                    listener?.onPurchaseUpdated(TapPaymentResult(TapPaymentResponseCode.OK), it.toApiBean())
                }.onFailure {
                    listener?.onPurchaseUpdated(TapPaymentResult(TapPaymentResponseCode.ERROR, it.message), null)
                }
            }
        } else {
            if (result.responseCode == TapPaymentResponseCode.USER_CANCELED) {
                // 用户取消的订单，通知服务端
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    // Nothing waits for or reads this close call. It runs on its own SupervisorJob
                    // scope, so it is not tied to the caller's lifetime.
                    IAPNet.Orders.close(orderId ?: "")
                }
            }
            // Runs right away without waiting for the close request, so the listener may hear of a
            // cancel before the server has closed the order.
            listener?.onPurchaseUpdated(result, null)
        }
    }

    /**
     * 传给收银台的 CoilImageEngine
     */
    var allowHardware = true


    /**
     * OK here only means the login and purchase flow has started, not that a purchase succeeded.
     * The session id is set before validation, so even a rejected call starts a new tracking
     * session. With a null activity, DEVELOPER_ERROR is returned and the listener is never called.
     */
    override fun launchBillingFlow(activity: Activity?, params: BillingFlowParams?, listener: PurchaseUpdatedListener?): TapPaymentResult {
        val sessionId = UUID.randomUUID().toString()
        CheckOutBusinessTrack.setSessionId(sessionId) // 设置sessionID 跟随全生命周期内的Event调用
        if (activity == null) {
            return TapPaymentResult(TapPaymentResponseCode.DEVELOPER_ERROR, "activity is null")
        }
        // One check covers params, productDetailsParams and productDetails together. The non-null
        // assertions in processIAP depend on it.
        if (params?.productDetailsParams?.productDetails == null) {
            return TapPaymentResult(
                TapPaymentResponseCode.DEVELOPER_ERROR,
                "unknow error"
            )
        }
        requestLogin(params, activity, listener)
        return TapPaymentResult(
            TapPaymentResponseCode.OK
        )
    }

    /**
     * Used only for the tracking event. A null context gives false, and a missing package makes
     * getPackageInfo throw, which is also caught as false.
     */
    private fun isTapClientInstalled(context: Context?): Boolean {
        return try {
            context?.packageManager?.getPackageInfo("com.taptap.global", 0) != null
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * If a stored openId exists, login is skipped and the purchase starts at once. Otherwise login
     * starts and the callback decides what happens next. Success goes on to processIAP. Cancel and
     * failure end the flow with LOGIN_CANCEL or LOGIN_ERROR and no purchase, and each outcome is
     * tracked.
     */
    private fun requestLogin(params: BillingFlowParams, activity: Activity, listener: PurchaseUpdatedListener?) {
        val openId = TapPaymentLoginUtils.getOpenId()
        val callback = object : TapTapCallback<String> {
            override fun onSuccess(result: String) {
                // Shadows the outer openId and is used only for tracking. optString gives an empty
                // string when the key is absent.
                val openId = JSONObject(result).optString("openid")
                CheckOutBusinessTrack.paymentLoginSucceedResult(openId)
                processIAP(params, activity, listener)
            }

            override fun onCancel() {
                super.onCancel()
                CheckOutBusinessTrack.paymentLoginCancelResult()
                listener?.onPurchaseUpdated(TapPaymentResult(TapPaymentResponseCode.LOGIN_CANCEL, "User login cancel"), null)
            }

            override fun onFail(exception: TapTapException) {
                exception.printStackTrace()
                CheckOutBusinessTrack.paymentLoginFailedResult()

                listener?.onPurchaseUpdated(
                    TapPaymentResult(
                        TapPaymentResponseCode.LOGIN_ERROR,
                        exception.message ?: "User login error"
                    ),
                    null
                )
            }
        }
        // isBlank treats an empty or whitespace-only id as not logged in.
        if (openId.isBlank()) {
            TapPaymentLoginUtils.login(activity, callback)
            // 记录跳转登录事件
            CheckOutBusinessTrack.paymentToLogin(isTapClientInstalled(activity))
        } else {
            processIAP(params, activity, listener)
        }
    }

    private fun processIAP(params: BillingFlowParams, activity: Activity, listener: PurchaseUpdatedListener?) {
        val bean = params.productDetailsParams!!
        val productDetails = bean.productDetails!!
        MainScope().launch {
            withContext(Dispatchers.IO) {
                IAPNet.Orders.create(
                    CreateOrderRequestBean(
                        item = productDetails.productId ?: "",
                        extra = params.obfuscatedAccountId
                    )
                )
            }.onSuccess { orderInfo ->
                val price = TapTapPriceBean(
                    currentPrice = orderInfo.price.amount,
                    currency = orderInfo.price.currency,
                    formatPrice = orderInfo.price.formatPrice
                )
                // The same price bean is used for the goods price and the total, so one checkout
                // is one unit of one product.
                val tapTapCheckOutParams = TapTapCheckOutParams(
                    referenceOrderId = orderInfo.id,
                    businessType = PaymentBusinessType.IAP,
                    merchantId = "",
                    goodsDetail = TapTapGoodsDetail(
                        name = productDetails.name,
                        desc = productDetails.description,
                        price = price,
                        icon = productDetails.icon
                    ),
                    extra = params.obfuscatedAccountId ?: "",
                    description = productDetails.description ?: "",
                    totalPrice = price,
                    transactionId = orderInfo.transactionId
                )
                // allowHardware is read at build time, so changing it only affects checkouts built
                // afterwards.
                val tapTapCheckOut = TapTapCheckOut.Builder()
                    .params(tapTapCheckOutParams)
                    .imageEngine(CoilImageEngine(allowHardware))
                    .build()

                // build() may yield null. That is reported as ERROR, and no checkout opens.
                if (tapTapCheckOut == null) {
                    listener?.onPurchaseUpdated(TapPaymentResult(TapPaymentResponseCode.ERROR, "TapTapCheckOut is null"), null)
                } else {
                    tapTapCheckOut.open(activity, object : TapCheckResultCallback {
                        override fun onCheckResultUpdated(result: TapPaymentResult, transaction: TapTapTransaction?) {
                            // The checkout's transaction argument is ignored. The order id from
                            // the create response is what handelResult fetches or closes.
                            handelResult(result, orderInfo.id, listener)
                        }
                    })
                }
            }.onFailure {
                // If order creation fails, the checkout is never opened.
                listener?.onPurchaseUpdated(TapPaymentResult(TapPaymentResponseCode.ERROR, it.message), null)
            }
        }
    }

    /**
     * Collects the non-null productIds. If none remain, for example with an empty list or every
     * productId null, ERROR is reported without a network call. On success, each product is
     * converted with clientId, or with an empty string if clientId is null, and is given the app
     * icon url from the response. Unavailable ids are passed through.
     */
    override fun queryProductDetailsAsync(
        params: QueryProductDetailsParams?,
        clientId: String?,
        listener: ProductDetailsResponseListener?
    ) {
        val ids = params?.productList?.mapNotNull { it.productId }?.toTypedArray()
        if (ids == null || ids.isEmpty()) {
            listener?.onProductDetailsResponse(TapPaymentResult(TapPaymentResponseCode.ERROR, "ids is null or empty"), null, null)
            return
        }
        // runCatching only catches errors thrown while starting the coroutine. launch returns at
        // once, so failures inside the coroutine are handled by its own onFailure branch instead.
        runCatching {
            MainScope().launch {
                withContext(Dispatchers.IO) {
                    IAPNet.Products.query(ids, clientId)
                }.onSuccess { detailList ->
                    val productDetailsList = detailList?.list?.map { bean -> bean.toApiBean(clientId ?: "").also { it.icon = detailList.appInfo?.icon?.url } } ?: listOf()
                    // A null response still reports OK, with empty product and unavailable lists.
                    listener?.onProductDetailsResponse(TapPaymentResult(TapPaymentResponseCode.OK), productDetailsList, detailList?.unavailableProductIds ?: listOf())
                }.onFailure {
                    it.report()
                    // A PaymentException carries its own result through to(). Any other error
                    // becomes ERROR with its message.
                    if (it is PaymentException) {
                        listener?.onProductDetailsResponse(it.to(), null, null)
                    } else {
                        listener?.onProductDetailsResponse(
                            TapPaymentResult(
                                TapPaymentResponseCode.ERROR,
                                it.message
                            ), null, null
                        )
                    }
                }
            }
        }.onFailure {
            it.report()
            listener?.onProductDetailsResponse(TapPaymentResult(TapPaymentResponseCode.ERROR, it.message), null, null)
        }
    }

    /**
     * A missing openId or clientId is reported as OK with an empty list, meaning nothing
     * unfinished, not as an error. The message includes both values. With a valid pair, the
     * server's unfinished orders are converted to purchases.
     */
    override fun queryUnfinishedPurchaseAsync(clientId: String?, listener: PurchasesResponseListener?) {
        val openId = TapPaymentLoginUtils.getOpenId()
        if (openId.isEmpty() || clientId.isNullOrEmpty()) {
            listener?.onQueryPurchasesResponse(
                TapPaymentResult(
                    TapPaymentResponseCode.OK,
                    "openId($openId) is null or empty, or clientId($clientId) is null or empty"
                ),
                arrayListOf()
            )
            return
        }

        MainScope().launch {
            // Unlike the runCatching in queryProductDetailsAsync, this try is inside the
            // coroutine, so it catches exceptions thrown during the request and result handling.
            try {
                withContext(Dispatchers.IO) {
                    IAPNet.Orders.queryUnfinished(clientId, openId)
                }.onSuccess {
                    val purchaseList = it?.unfinishedPurchaseList?.map { bean ->
                        bean.toApiBean()
                    }
                    // A null response or list gives OK with an empty list. The failure paths below
                    // pass a null list instead.
                    listener?.onQueryPurchasesResponse(
                        TapPaymentResult(TapPaymentResponseCode.OK),
                        purchaseList ?: arrayListOf()
                    )
                }.onFailure { throwable ->
                    throwable.report()
                    if (throwable is PaymentException) {
                        listener?.onQueryPurchasesResponse(throwable.to(), null)
                    } else {
                        listener?.onQueryPurchasesResponse(TapPaymentResult(TapPaymentResponseCode.ERROR, throwable.message), null)
                    }
                }
            } catch (e: Throwable) {
                e.report()
                listener?.onQueryPurchasesResponse(TapPaymentResult(TapPaymentResponseCode.ERROR, e.message), null)
            }
        }
    }

    /**
     * Both the order id and purchaseToken are needed, and missing either gives ERROR without a
     * request. On success the listener receives the finished purchase that the server returned,
     * converted with toApiBean.
     */
    override fun finishPurchaseAsync(params: FinishPurchaseParams?, listener: FinishPurchaseResponseListener?) {
        val orderToken = params?.id
        val purchaseToken = params?.purchaseToken
        if (orderToken.isNullOrEmpty() || purchaseToken.isNullOrEmpty()) {
            listener?.onFinishPurchaseResponse(
                TapPaymentResult(
                    TapPaymentResponseCode.ERROR,
                    "id orderToken purchaseToken, someone is null or empty"
                ),
                null
            )
            return
        }
        MainScope().launch {
            try {
                withContext(Dispatchers.IO) {
                    IAPNet.Orders.finish(orderToken, purchaseToken)
                }.onSuccess {
                    val purchase = it.toApiBean()
                    listener?.onFinishPurchaseResponse(TapPaymentResult(TapPaymentResponseCode.OK), purchase)
                }.onFailure {
                    it.report()
                    // Errors map the same way as in the other queries, with to() for
                    // PaymentException and ERROR with the message otherwise.
                    if (it is PaymentException) {
                        listener?.onFinishPurchaseResponse(it.to(), null)
                    } else {
                        listener?.onFinishPurchaseResponse(
                            TapPaymentResult(
                                TapPaymentResponseCode.ERROR,
                                it.message
                            ),
                            null
                        )
                    }
                }
            } catch (e: Throwable) {
                e.report()
                listener?.onFinishPurchaseResponse(TapPaymentResult(TapPaymentResponseCode.ERROR, e.message), null)
            }
        }
    }
}
