/*
 * Runs an Alipay CN payment for the shared payment protocol. processPayment decodes the AlipayCN
 * order data from the provider params and picks the native or web activity by payment method. It
 * starts that activity on the main thread with the Activity stored by register, then suspends on a
 * CompletableDeferred. The activity reports back through the package-level alipayCNResultCallback,
 * which init points at this instance so that it completes the deferred; a null Throwable means
 * success. preparePayment must run before each payment so that a fresh deferred replaces one
 * already completed by an earlier payment.
 */
package com.taptap.payment.alipaycn

import android.app.Activity
import android.content.Intent
import com.alipay.sdk.app.EnvUtils
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.annotation.Service
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer

@Service
internal class AlipayCNPayment : IPayment {

  /**
   * Completes once per payment, with null on success or with the error. complete on an already
   * completed deferred is ignored, so only the first report counts until preparePayment swaps in a
   * new one.
   */
  private var asyncResult: CompletableDeferred<Throwable?> = CompletableDeferred()

  private val techTrack: ITapPayTechTrack? by lazy {
    ServiceManager.getService(ITapPayTechTrack::class.java)
  }

  init {
    // The callback reads asyncResult when it is called, so it reaches whichever deferred
    // preparePayment installed last; constructing another instance reassigns the shared callback.
    alipayCNResultCallback = object : AlipayCNResultInternalCallback {
      override fun onResult(result: Throwable?) {
        asyncResult.complete(result)
      }
    }

    // Switches the Alipay SDK to its sandbox environment when TapTapKit.isRND() returns true.
    if (TapTapKit.isRND()) {
      EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX)
    }
  }

  /**
   * Held weakly so the Activity can still be collected; processPayment fails with "activity is
   * null" if register was never called or the Activity is gone.
   */
  private var activityRef: WeakReference<Activity?> = WeakReference(null)

  override suspend fun getTradeCreationParams(): TradeCreationParams {
    return TradeCreationParams(
      null,
      null
    )
  }

  override fun preparePayment() {
    super.preparePayment()

    // Cancelling first makes a caller still awaiting the old deferred resume with a
    // CancellationException instead of waiting forever.
    asyncResult.cancel()
    asyncResult = CompletableDeferred()
  }

  override suspend fun processPayment(
    transaction: TapTapTransaction,
    params: ProcessPaymentParamsBean
  ): Result<TapTapTransaction> {
    val providerParams = params.providerParams
    // A decode failure is logged and treated like missing params, so it produces the same
    // "orderInfo is null" failure.
    val orderInfo = if (providerParams != null) {
      try {
        val json = TapJson.json
        json.decodeFromJsonElement(
          json.serializersModule.serializer<ProviderParamsBean.AlipayCN>(),
          providerParams
        )
      } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
      }
    } else {
      null
    }
    if (orderInfo == null) {
      techTrack?.setPaymentDurationEndType(
        "alipay_cn_order_info_is_null",
        "orderInfo is null"
      )
      return Result.failure(
        PaymentException(
          ErrorCode.PAYMENT_FAILED, "orderInfo is null"
        )
      )
    }

    val activity = activityRef.get()
    if (activity == null) {
      techTrack?.setPaymentDurationEndType("alipay_cn_pay_provider_error", "activity is null")
      return Result.failure(
        PaymentException(
          ErrorCode.PAYMENT_FAILED,
          "activity is null"
        ))
    }

    // Example: paymentMethod "alipay_cn_app" needs a non-empty orderStr and opens
    // AlipayCNNativeActivity; "alipay_cn_wap" needs a non-empty orderUrl and opens
    // AlipayCNWebActivity; any other value fails before anything is started.
    val intent = if (params.paymentMethod == APP_PAY_METHOD) {
      val orderInfoStr = orderInfo.orderStr
      if (orderInfoStr.isNullOrEmpty()) {
        techTrack?.setPaymentDurationEndType("alipay_cn_pay_provider_error", "orderInfoStr is null")
        return Result.failure(
          PaymentException(
            ErrorCode.PAYMENT_FAILED,
            "app orderInfoStr is null"
          )
        )
      }
      Intent(activity, AlipayCNNativeActivity::class.java).apply {
        putExtra("order_app_pay_order_info", orderInfoStr)
      }
    } else if (params.paymentMethod == H5_PAY_METHOD) {
      val orderUrl = orderInfo.orderUrl
      if (orderUrl.isNullOrEmpty()) {
        techTrack?.setPaymentDurationEndType("alipay_cn_pay_provider_error", "orderUrl is null")
        return Result.failure(
          PaymentException(
            ErrorCode.PAYMENT_FAILED,
            "h5 orderUrl is null"
          )
        )
      }
      Intent(activity, AlipayCNWebActivity::class.java).apply {
        putExtra(AlipayCNWebActivity.EXTRA_ALIPAY_PAY_URL, orderUrl)
      }
    } else {
      techTrack?.setPaymentDurationEndType("alipay_cn_pay_provider_error", "unknown payment method")
      return Result.failure(
        PaymentException(
          ErrorCode.PAYMENT_FAILED,
          "unknown payment method"
        )
      )
    }

    // startActivity has to run on the main thread, so only the launch moves to the main
    // dispatcher, and the wait that follows resumes in the caller's context.
    withContext(Dispatchers.Main) {
      activity.startActivity(intent)
    }

    // 等待结果
    val error = asyncResult.await()

    // A null error means the activity reported success, and the same transaction object is
    // returned unchanged.
    return if (error == null) {
      Result.success(transaction)
    } else {
      Result.failure(error)
    }
  }

  override fun register(activity: Activity) {
    activityRef = WeakReference(activity)
  }

  override val provider: String = PROVIDER

  override fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params) {
    super.setParams(params)
  }

  companion object {
    const val PROVIDER = "alipay_cn"

    /**
     * Both values are compared with params.paymentMethod in processPayment to choose the activity.
     */
    const val APP_PAY_METHOD = "alipay_cn_app"
    const val H5_PAY_METHOD = "alipay_cn_wap"
  }
}
