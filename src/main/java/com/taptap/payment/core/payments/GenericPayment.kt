/*
 * Runs a payment by opening a provider-supplied URL in GenericActivity and suspending until a
 * result callback reports how it ended. register keeps the host Activity weakly, and
 * getTradeCreationParams supplies device data and the result URL for trade creation.
 * preparePayment replaces the shared deferred, then processPayment validates the provider params,
 * starts the activity on the main thread and awaits that deferred on IO. Because the callback from
 * init completes whichever deferred is current, preparePayment must run before each
 * processPayment, or an already completed deferred returns its old result at once.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Intent
import com.taptap.payment.core.exception.GenericErrorConvert
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import com.taptap.sdk.servicemanager.annotation.Service
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.TimeZone

@Service
internal class GenericPayment : IPayment {

    /**
     * Checks run in a fixed order, and each failure ends the payment duration track as
     * provider_error. Missing or undecodable content gives PAYMENT_PARAMS_ERROR. A provider error
     * string, a missing url or a released activity gives PAYMENT_FAILED.
     */
    private fun checkParams(bean: ProcessPaymentParamsBean): Result<ProviderParamsBean.Generic> {
        val content: ProviderParamsBean.Generic? = bean.providerParams?.let {
            try {
                // Decode exceptions are logged and turned into null, so malformed params are
                // reported the same way as absent ones.
                TapJson.json.decodeFromJsonElement<ProviderParamsBean.Generic>(it)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        }
        if (content == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType("provider_error", "ALIPAY CONTENT is null")
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR,
                    "Generic CONTENT is null, method: ${bean.paymentMethod}"
                )
            )
        }
        if (content.error != null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType("provider_error", content.error ?: "")
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    GenericErrorConvert.explain(context.get(), content.error ?: "unknown error")
                )
            )
        }
        if (content.url == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType("provider_error", "Generic open_url is null")
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED, "Generic open_url is null"
                )
            )
        }
        // The activity check comes last, so a provider error or missing url is still reported
        // after the activity has been released.
        if (context.get() == null) {
            TapPaymentTechnologyTrack.PaymentDuration.endType("provider_error", "Generic context is null")
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED, "Generic context is null"
                )
            )
        }

        return Result.success(content)
    }

    /**
     * Builds a flat string map and encodes it as one JSON object, for example
     * {"osType":"ANDROID","timeZone":"Europe/Berlin",...}.
     */
    private fun deviceData(): String {
        val deviceData = HashMap<String, String>()
        deviceData["osType"] = "ANDROID"
        deviceData["deviceTokenId"] = TapPaymentCoreStarter.deviceID
        deviceData["timeZone"] = TimeZone.getDefault().id
        deviceData["deviceBrand"] = DeviceUtils.getDeviceBrand()
        deviceData["deviceModel"] = DeviceUtils.getDeviceModel()
        // Screen size keys are added only while the registered activity is alive; index 0 is taken
        // as height and index 1 as width.
        if (context.get() != null) {
            deviceData["screenHeight"] = DeviceUtils.getDeviceSize(context.get())[0].toString()
            deviceData["screenWidth"] = DeviceUtils.getDeviceSize(context.get())[1].toString()
        }
        return Json.encodeToString(deviceData)
    }

    /**
     * A weak reference keeps this long-lived service from holding the Activity; it stays empty
     * until register is called.
     */
    private var context: WeakReference<Activity?> = WeakReference(null)

    // Completed with the error reported by the result callback, or null on success
    private var asyncResult: CompletableDeferred<Throwable?> =
        CompletableDeferred()

    /**
     * The callback reads asyncResult each time it fires, so after preparePayment swaps the
     * deferred it completes the new one. complete has no effect on a deferred that is already
     * completed.
     */
    init {
        setGenericResultCallback(object : GenericResultInternalCallback {
            override fun onResult(e: Throwable?) {
                asyncResult.complete(e)
            }
        })
    }

    override val provider: String = PROVIDER

    override suspend fun getTradeCreationParams(): TradeCreationParams {
        return TradeCreationParams(deviceData(), RESULT_URL)
    }

    override fun preparePayment() {
        super.preparePayment()
        // Cancelling the old deferred makes any coroutine still awaiting it receive a
        // CancellationException, which processPayment maps to PAYMENT_CANCEL.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        params: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        val result = checkParams(params)
        if (result.isFailure) {
            return Result.failure(result.exceptionOrNull() ?: PaymentException(
                ErrorCode.UNKNOWN,
                "Generic checkResult failed"
            )
            )
        }
        // Cannot be null here, because every failure has already returned above.
        val content = result.getOrNull()!!
        withContext(Dispatchers.Main) {
            val intent = Intent(context.get(), GenericActivity::class.java)
            // The activity is read again because the weak reference may have cleared since
            // checkParams; if it has, nothing is launched.
            context.get()?.let { activity ->
                intent.putExtra(ARG_URL_KEY, content.url)
                intent.putExtra(ARG_TRANSACTION_KEY, transaction.transactionId)
                intent.putExtra(ARG_METHOD_KEY, params.paymentMethod)
                // The auth code flag is true only for the AUTO_DEBIT_ADD method type.
                intent.putExtra(
                    ARG_NEED_AUTH_CODE_KEY,
                    params.paymentMethodType == PaymentMethodBean.Type.AUTO_DEBIT_ADD
                )
                // When the provider names no auth code field, "authCode" is used.
                intent.putExtra(ARG_GENERIC_AUTH_KEY_STRING, content.authCodeField ?: "authCode")
                activity.startActivity(intent)
            }
        }
        return withContext(Dispatchers.IO) {
            runCatching {
                // A null result means success; a non-null error is thrown so getOrElse can map it.
                // A PaymentException passes through unchanged, a cancellation becomes
                // PAYMENT_CANCEL, and IOException("timeout") becomes PAYMENT_FAILED with message
                // "timeout".
                asyncResult.await()?.let { throw it }
                Result.success(transaction)
            }.getOrElse {
                Result.failure(
                    if (it is PaymentException) {
                        it
                    } else if (it is CancellationException) {
                        PaymentException(
                            ErrorCode.PAYMENT_CANCEL, "GenericPayment CancellationException"
                        )
                    } else {
                        PaymentException(ErrorCode.PAYMENT_FAILED, it.message ?: "")
                    }
                )
            }
        }
    }

    override fun register(activity: Activity) {
        this.context = WeakReference(activity)
    }

    /**
     * Only forwards to the interface default.
     */
    override fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params) {
        super.setParams(params)
    }

    companion object {

        const val TAG = "GenericPayment"
        const val PROVIDER = "generic"

        const val ARG_URL_KEY = "url"
        /**
         * The transaction id travels under the key "order".
         */
        const val ARG_TRANSACTION_KEY = "order"
        const val ARG_METHOD_KEY = "method"
        const val ARG_NEED_AUTH_CODE_KEY = "needAuthCode"
        const val ARG_GENERIC_AUTH_KEY_STRING = "genericAuthKey"
        const val ARG_ERROR_KEY = "error"
        /**
         * Built from TapPaymentCoreStarter.packageName when the companion is first accessed, and
         * sent with trade creation as the result URL.
         */
        val RESULT_URL =
            "com.taptap.payment://${TapPaymentCoreStarter.packageName}/generic/result"
    }
}
