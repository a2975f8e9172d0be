/*
 * Routes a payment request to a registered IPayment provider chosen by method name, then drives it
 * through trade creation or lookup, client-side processing and server confirmation. The
 * method-to-provider map starts as a built-in default, is replaced in init by a copy cached in
 * SharedPreferences, and is replaced again when the background config fetch succeeds. Both public
 * pay overloads get a transaction from PaymentNetProxy and hand it to the private pay, which
 * registers the activity, processes and confirms. Results come back as Result, while listener
 * callbacks are posted separately to the main thread through MainScope.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Context
import com.taptap.payment.core.api.TapTapPaymentListener
import com.taptap.payment.core.api.bean.TapTapPayInfoBean
import com.taptap.payment.core.api.bean.TapTapQueryInfoRequestBean
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.core.net.bean.CreateTradeRequestBean
import com.taptap.payment.core.net.bean.PaymentConfigBean
import com.taptap.payment.core.net.impl.PaymentNetProxy
import com.taptap.payment.core.utils.SharedPreferencesHelper
import com.taptap.payment.core.utils.paymentScope
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack
import com.taptap.payment.protocol.utils.report
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.ServiceManager
import java.lang.ref.WeakReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

/**
 * Singleton whose provider registry and method map are shared by every caller and by the
 * background config coroutines.
 */
object PaymentManager {

    const val TAG = "PaymentManager"

    /**
     * Keyed by each provider's own provider name, so registering a second provider with the same
     * name replaces the first. findProvider falls back to the "generic" key here.
     */
    internal val paymentProviders: MutableMap<String, IPayment> = mutableMapOf()
    private val providerNameList = mutableListOf<String>()
    /**
     * SharedPreferences key under which the server's method map is cached as JSON between
     * launches.
     */
    const val METHOD_TO_PROVIDER_KEY = "methodToProviderKey"
    /**
     * Volatile so that a map written by the IO coroutine in getPaymentConfig is seen by payment
     * calls on other threads. It starts as the default map so lookups work even before init.
     */
    @Volatile
    internal var methodToProviderMap: Map<String, PaymentConfigBean.ProviderInfo>? = getDefaultMethodMap()
    /**
     * Held weakly so the singleton does not keep the Context alive. getPaymentConfig skips caching
     * once the reference has been cleared.
     */
    internal var context: WeakReference<Context?> = WeakReference(null)

    /**
     * Runs on first access to the object, so GenericPayment is registered before any provider that
     * init finds.
     */
    init {
        registerPayment(GenericPayment())
    }

    /**
     * The order matters here: providers are registered first, then the cached map is restored, and
     * only then is the network fetch started. A successful fetch therefore overwrites the cached
     * map rather than the other way round.
     */
    fun init(context: Context) {
        // 注册Provider
        ServiceManager.getServices(IPayment::class.java).forEach {
            registerPayment(it)
        }
        this.context = WeakReference(context)

        //获取sp中存的配置信息
        val methodToProviderInfo =
            SharedPreferencesHelper.getString(context,METHOD_TO_PROVIDER_KEY,null)
        // Stays null when nothing is cached or decoding fails, which makes the default map apply.
        var savedMethodToProviderMap: Map<String, PaymentConfigBean.ProviderInfo>? = null
        //如果sp中存的配置信息不为空，解析到methodToProviderMap
        if(!methodToProviderInfo.isNullOrEmpty()){
            // Malformed cached JSON is logged and ignored instead of failing init.
            try {
                val json = TapJson.json
                savedMethodToProviderMap = json.decodeFromString(
                    json.serializersModule.serializer<Map<String, PaymentConfigBean.ProviderInfo>?>(),
                    methodToProviderInfo
                )
            }catch (e:Exception){
                TapLogger.loge(
                    "TapJson",
                    throwable = e
                )
            }

        }
        // 没有可用的存储配置时使用本地默认映射
        methodToProviderMap = savedMethodToProviderMap ?: getDefaultMethodMap()

        // 获取支付配置
        getPaymentConfig()
    }

    /**
     * 注册支付方法
     */
    fun registerPayment(payment: IPayment) {
        // Replaces any provider already stored under the same provider name.
        paymentProviders[payment.provider] = payment
        providerNameList.add(payment.provider)
    }

    /**
     * 是否支持支付方法
     */
    fun isPaymentMethodSupported(method: String): Boolean {
        // The method is lowercased, so "GCash" matches "gcash". Both a mapping and a registered
        // provider are required, with no generic fallback and no check of isGeneric. For example,
        // "upi" counts as supported only if a "razer_gold" provider is registered, even though
        // findProvider would route it to "generic".
        val providerInfo = methodToProviderMap?.get(method.lowercase())
        return providerInfo != null && paymentProviders.containsKey(providerInfo.provider)
    }

    /**
     * 发起支付
     */
    suspend fun pay(
        payInfo: TapTapPayInfoBean,
        listener: TapTapPaymentListener
    ): Result<TapTapTransaction> {
        // 获取支付数据通道详情
        val paymentProvider = findProvider(payInfo.method, listener) ?: return Result.failure(
            PaymentException(
                ErrorCode.NOT_SUPPORT_PAYMENT,
                "Unsupported method: ${payInfo.method}"
            )
        )
        // Starts the duration tracking that the later createOrderStartTime, setTransactionId,
        // succeed and error calls add to.
        TapPaymentTechnologyTrack.PaymentDuration.startWithPaymentMethod(
            payInfo.method.lowercase(),
            paymentProvider.provider,
            payInfo.referenceOrderId
        )

        try {
            TapPaymentTechnologyTrack.PaymentDuration.createOrderStartTime()
            // Provider-specific data is sent along with the create-trade request so the server can
            // prepare that provider's parameters.
            val tradePaymentParams = paymentProvider.getTradeCreationParams()
            val tradeResult = PaymentNetProxy.createTrade(
                CreateTradeRequestBean(
                    payInfo,
                    tradePaymentParams
                )
            )
            // If the network call failed or returned no transaction, the listener is told and a
            // failure is returned. The cast is safe because exceptionOrNull reads the
            // PaymentException built just above.
            val transaction = tradeResult.getOrNull()?.transaction ?: return Result.failure<TapTapTransaction>(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "Create Transaction Failed ${tradeResult.exceptionOrNull()}"
                )
            ).apply {
                transactionFailed(listener, null,"Create Transaction Failed", exceptionOrNull() as PaymentException)
            }
            // onCreated is posted to the main thread and not awaited, so payment goes on while the
            // callback is still pending.
            MainScope().launch {
                listener.onCreated(transaction)
            }
            TapPaymentTechnologyTrack.PaymentDuration.setTransactionId(transaction.transactionId)

            // Hands off to the shared flow together with the providerParams that the create-trade
            // response returned.
            return pay(
                transaction,
                tradeResult.getOrNull()?.providerParams,
                payInfo,
                listener
            )
        } catch (throwable: Throwable) {
            // Any throwable from the trade step is reported with a null transaction, because none
            // may exist yet.
            transactionFailed(listener, null,"Payment Failed", PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "Payment Failed $throwable"
                )
            )
            return Result.failure(throwable)
        }
    }


    /**
     * Resumes an existing transaction: the server is queried for it, and a TapTapPayInfoBean is
     * rebuilt from the server's data instead of the caller's.
     */
    suspend fun pay(
        activity: Activity,
        queryBean: TapTapQueryInfoRequestBean,
        listener: TapTapPaymentListener
    ):Result<TapTapTransaction> {
        // 获取支付数据通道详情
        val paymentProvider = findProvider(queryBean.method ?: "", listener) ?: return Result.failure(
            PaymentException(
                ErrorCode.NOT_SUPPORT_PAYMENT,
                "Unsupported method: ${queryBean.method}"
            )
        )
        // Mutates the caller's queryBean so that the query request carries the provider's
        // trade-creation data.
        queryBean.tradePaymentParams = paymentProvider.getTradeCreationParams()
        val queryResult = PaymentNetProxy.queryPayInfo(queryBean)

        val transaction = queryResult.getOrNull()?.transaction ?: return Result.failure<TapTapTransaction>(
            PaymentException(
                ErrorCode.PAYMENT_FAILED,
                "Query Transaction Failed ${queryResult.exceptionOrNull()}"
            )
        ).apply {
            transactionFailed(listener, null,"Query Transaction Failed", exceptionOrNull() as PaymentException)
        }

        val method = transaction.method
        val price = transaction.price
        // Both values are needed to rebuild the TapTapPayInfoBean below, so their absence is
        // reported as a failure.
        if(method == null || price == null){
            return Result.failure<TapTapTransaction>(PaymentException(ErrorCode.PAYMENT_FAILED, "Transaction method or price is null")).apply {
                transactionFailed(listener, null,"Transaction method or price is null", exceptionOrNull() as PaymentException)
            }
        }
        // A missing businessType falls back to DEFAULT and a missing method type to
        // CHECKOUT_PAYMENT. The activity comes from the caller and everything else from the
        // queried transaction.
        val payInfo = TapTapPayInfoBean(
            activity,
            null,
            transaction.referenceOrderId,
            transaction.businessType ?: PaymentBusinessType.DEFAULT,
            method.method,
            method.type ?: PaymentMethodBean.Type.CHECKOUT_PAYMENT,
            null,
            queryBean.methodParams,
            price,
            transaction.description,
            transaction.extra,
        )

        return pay(
            transaction,
            queryResult.getOrNull()?.providerParams,
            payInfo,
            listener
        )
    }

    /**
     * The shared second half of both public overloads: it processes the payment on the client and
     * then asks the server to confirm it.
     */
    private suspend fun pay(
        transaction: TapTapTransaction,
        providerParams: JsonElement?,
        payInfo: TapTapPayInfoBean,
        listener: TapTapPaymentListener
    ): Result<TapTapTransaction> {
        // When the core starter is not initialised, the error is reported and logged, but the
        // listener gets no onFailure here, only the returned failure.
        if(!TapPaymentCoreStarter.hasInit()){
            val exception = TapSdkNotInitializedException("TapPaymentCoreStarter not init")
            exception.report()
            TapLogger.loge("PaymentManager","TapPaymentCoreStarter not init",exception)
            return Result.failure(PaymentException(
                ErrorCode.PAYMENT_FAILED,
                "TapPaymentCoreStarter not init"
            ))
        }
        // 在Activity 中注册配置的Provider
        registerActivity(payInfo.activity)
        // The provider is looked up again from payInfo.method. On the query path that is the
        // server's method, which can differ from the method the caller queried with.
        val paymentProvider = findProvider(payInfo.method, listener) ?: return Result.failure(
            PaymentException(
                ErrorCode.NOT_SUPPORT_PAYMENT,
                "Unsupported method: ${payInfo.method}"
            )
        )
        // 准备支付
        paymentProvider.preparePayment()
        try {
            // 支付
            if (transaction.status != TapTapTransaction.TransactionState.SUCCESS) {
                // A transaction that is already SUCCESS skips client processing and goes straight
                // to confirmation.
                MainScope().launch {
                    listener.onProcess(transaction)
                }

                paymentProvider.processPayment(
                    transaction,
                    ProcessPaymentParamsBean(
                        payInfo.method,
                        payInfo.methodType,
                        payInfo.methodParams,
                        providerParams
                    )
                ).exceptionOrNull()?.also {
                    // A non-PaymentException is wrapped for the listener, but the raw exception is
                    // what gets returned to the caller.
                    transactionFailed(listener, transaction,"Process Payment Failed", (it as? PaymentException ?: PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        "Process Payment Failed $it"
                    )))
                    return Result.failure(it)
                }
            }

            // 验证
            TapPaymentTechnologyTrack.PaymentDuration.confirmPurchaseRequestTime()
            // The server confirms the payment whether or not processPayment ran, so its answer
            // decides the final status.
            val confirmTransactionResult =
                PaymentNetProxy.confirmPaid(
                    null,
                    transaction.transactionId,
                    payInfo.referenceOrderId
                )
            confirmTransactionResult.exceptionOrNull()?.also {
                transactionFailed(listener, transaction,"Confirm Transaction Failed", PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        "Confirm Transaction Failed $it"
                    )
                )
                return Result.failure(it)
            }
            val finalTransaction = confirmTransactionResult.getOrNull()
            // A null confirmed transaction is treated as UNKNOWN and lands in the else branch.
            when (finalTransaction?.status ?: TapTapTransaction.TransactionState.UNKNOWN) {

                TapTapTransaction.TransactionState.SUCCESS -> {
                    TapPaymentTechnologyTrack.PaymentDuration.succeed()
                    // Needed for the smart cast: status SUCCESS can only come from a non-null
                    // finalTransaction.
                    requireNotNull(finalTransaction)
                    MainScope().launch {
                        listener.onSuccess(finalTransaction)
                    }
                    return Result.success(finalTransaction)
                }

                // A trade that is still processing is reported to both the listener and the caller
                // as "Trade is not paid". There is no retry or polling here.
                TapTapTransaction.TransactionState.PROCESSING -> {
                    transactionFailed(listener, finalTransaction,"Trade is not paid", PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "Trade is not paid"
                        )
                    )
                    return Result.failure(
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "Trade is not paid"
                        )
                    )
                }

                else -> {
                    transactionFailed(listener, finalTransaction,"Confirm Transaction status error", PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "Confirm Transaction status error, status:${finalTransaction?.status?.code}"
                        )
                    )
                    return Result.failure(
                        PaymentException(
                            ErrorCode.PAYMENT_FAILED,
                            "Confirm Transaction status error, status:${finalTransaction?.status?.code}"
                        )
                    )
                }
            }
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so that coroutine cancellation propagates instead of being
            // turned into a payment failure.
            if (throwable is CancellationException) throw throwable
            transactionFailed(listener, null,"Payment Failed", PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "Payment Failed $throwable"
                )
            )
            return Result.failure(throwable)
        }
    }

    /**
     * 注册Activity
     */
    private fun registerActivity(activity: Activity) {
        // Every registered provider receives the activity, not just the one that will handle this
        // payment.
        paymentProviders.values.forEach {
            it.register(activity)
        }
    }

    /**
     * Resolves the provider by the lowercased method. A method that is unmapped or marked
     * isGeneric uses "generic", so "upi" maps to "generic" rather than "razer_gold". The listener
     * is notified here on a miss, which is why callers only return a failure afterwards.
     */
    private fun findProvider(method: String, listener: TapTapPaymentListener): IPayment? {
        val providerInfo = methodToProviderMap?.get(method.lowercase())
        val provider = if (providerInfo != null && !providerInfo.isGeneric) {
            providerInfo.provider
        } else {
            "generic"
        }

        return paymentProviders[provider] ?: run {
            transactionFailed(listener, null,"Unsupported method: $method", PaymentException(
                    ErrorCode.NOT_SUPPORT_PAYMENT,
                    "Unsupported method: $method"
                )
            )
            null
        }
    }

    /**
     * Both fetches run asynchronously and independently, with no order between them and no
     * completion signal.
     */
    fun refreshConfig(){
        getPaymentConfig()
        getProviderParams()
    }

    /**
     * 获取支付配置
     */
    private fun getPaymentConfig() {
        // Fire-and-forget on IO. A failed fetch leaves the current map untouched, while a success
        // with null methods sets the map to null, after which isPaymentMethodSupported is false
        // for every method.
        paymentScope.launch(Dispatchers.IO) {
            PaymentNetProxy.getPaymentConfig().apply {
                if (isSuccess) {
                    methodToProviderMap = getOrNull()?.methods
                    //存储到sp
                    if(context.get() != null){
                        // The freshly fetched methods are encoded again rather than reusing the
                        // in-memory map, so the cached JSON matches this response.
                        val methods = try {
                            val json = TapJson.json
                            json.encodeToString(
                                json.serializersModule.serializer<Map<String, PaymentConfigBean.ProviderInfo>?>(),
                                getOrNull()?.methods
                            )
                        } catch (e: Exception) {
                            TapLogger.loge(
                                "TapJson",
                                throwable = e
                            )
                            null
                        }
                        // Written only when the Context is still alive, so the cache is refreshed
                        // only while the Context is reachable.
                        SharedPreferencesHelper.putStringWithApplying(
                            context.get()!!,
                            METHOD_TO_PROVIDER_KEY,
                            methods
                        )
                    }
                }
            }
        }
    }

    /**
     * 获取支付数据通道详情
     */
    private fun getProviderParams() {
        // Parameters are pushed only to providers that are already registered. Entries naming
        // unknown providers are skipped silently.
        paymentScope.launch(Dispatchers.IO) {
            PaymentNetProxy.getProviderParams().apply {
                if (isSuccess) {
                    getOrNull()?.list?.forEach {
                        paymentProviders[it.provider]?.setParams(it.params)
                    }
                }
            }
        }
    }

    /**
     * 本地默认映射
     */
    private fun getDefaultMethodMap(): Map<String, PaymentConfigBean.ProviderInfo> {
        // The keys are lowercase to match the lowercased lookups. Entries with isGeneric true
        // still resolve to "generic" in findProvider.
        return mapOf(
            "alipay_cn" to PaymentConfigBean.ProviderInfo(provider = "alipay_plus", isGeneric = false),
            "boost" to PaymentConfigBean.ProviderInfo(provider = "alipay_plus", isGeneric = false),
            "dana" to PaymentConfigBean.ProviderInfo(provider = "alipay_plus", isGeneric = false),
            "gcash" to PaymentConfigBean.ProviderInfo(provider = "alipay_plus", isGeneric = false),
            "grabpay_my" to PaymentConfigBean.ProviderInfo(provider = "alipay_plus", isGeneric = false),
            "grabpay_ph" to PaymentConfigBean.ProviderInfo(provider = "alipay_plus", isGeneric = false),
            "grabpay_sg" to PaymentConfigBean.ProviderInfo(provider = "alipay_plus", isGeneric = false),
            "maya" to PaymentConfigBean.ProviderInfo(provider = "alipay_plus", isGeneric = false),
            "ovo" to PaymentConfigBean.ProviderInfo(provider = "alipay_plus", isGeneric = false),
            "paynow" to PaymentConfigBean.ProviderInfo(provider = "alipay_plus", isGeneric = false),
            "qris" to PaymentConfigBean.ProviderInfo(provider = "alipay_plus", isGeneric = false),
            "tng" to PaymentConfigBean.ProviderInfo(provider = "alipay_plus", isGeneric = false),
            "rabbit_line_pay" to PaymentConfigBean.ProviderInfo(provider = "alipay_plus", isGeneric = false),
            "truemoney" to PaymentConfigBean.ProviderInfo(provider = "alipay_plus", isGeneric = false),
            "stripe" to PaymentConfigBean.ProviderInfo(provider = "stripe", isGeneric = false),
            "stripe_card" to PaymentConfigBean.ProviderInfo(provider = "stripe", isGeneric = false),
            "paypal" to PaymentConfigBean.ProviderInfo(provider = "braintree", isGeneric = false),
            "wechat_pay_app" to PaymentConfigBean.ProviderInfo(provider = "wechat_pay", isGeneric = false),
            "wechat_pay_h5" to PaymentConfigBean.ProviderInfo(provider = "wechat_pay", isGeneric = false),
            "alipay_cn_app" to PaymentConfigBean.ProviderInfo(provider = "alipay_cn", isGeneric = false),
            "alipay_cn_wap" to PaymentConfigBean.ProviderInfo(provider = "alipay_cn", isGeneric = false),
            "upi" to PaymentConfigBean.ProviderInfo(provider = "razer_gold", isGeneric = true),
            "netbanking" to PaymentConfigBean.ProviderInfo(provider = "razer_gold", isGeneric = true),
        )
    }

    /**
     * 通知支付失败
     */
    private fun transactionFailed(listener: TapTapPaymentListener, transaction: TapTapTransaction?, message: String, exception: PaymentException) {
        // The message is concatenated directly with "transaction =", so the log text has no
        // separator between them.
        TapLogger.loge(TAG, "${message}transaction = ${transaction?.transactionId}", exception)
        TapPaymentTechnologyTrack.PaymentDuration.error("$message transactionId ${transaction?.transactionId}", exception)
        // onFailure is posted asynchronously, so it may arrive after the caller has already
        // received the failed Result.
        MainScope().launch {
            listener.onFailure(transaction, exception)
        }
    }
}
