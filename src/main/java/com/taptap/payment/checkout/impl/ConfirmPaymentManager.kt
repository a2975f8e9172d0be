/*
 * Confirms a paid transaction by showing a confirmation dialog, reporting the user's choice to the
 * payment backend and turning the outcome into a Result<Boolean>. confirmPaid checks the
 * transaction id, then hands a CompletableDeferred to retryConfirmPurchase and suspends on it. The
 * dialog callbacks launch backend calls on the manager's scope, and those calls complete the
 * deferred. Confirming calls confirmTransaction; if that fails, confirmError cancels the
 * transaction. Declining cancels the transaction directly. Every path except a successful confirm
 * ends in a PaymentException failure, and tracking events are sent along the way.
 */
package com.taptap.payment.checkout.impl

import android.content.Context
import android.text.TextUtils
import com.taptap.payment.checkout.page.pay.dialog.ConfirmPaymentDialog
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Description : 确认支付的对话框和后台交互等
 */

class ConfirmPaymentManager() {

  /**
   * With SupervisorJob, one failed launch does not cancel the scope, so later calls can still
   * launch. Dispatchers.Default runs them off the main thread.
   */
  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

  /**
   * All fields are nullable. Only transactionId is checked, in confirmPaid, before any backend
   * call.
   */
  data class Params(
    val orderId: String?,
    val method: PaymentMethodBean?,
    val transactionId: String?,
    val merchantId: String?,
  )

  /**
   * Cancels the transaction after a failed confirmation. If the cancel call fails, the result is
   * PAYMENT_FAILED; otherwise it is PAYMENT_DOUBLE_CONFIRM_ERROR. Both carry msg.
   */
  internal fun confirmError(
    p: Params,
    deferred: CompletableDeferred<Result<Boolean>>,
    msg: String
  ) {
    scope.launch {
      runCatching {
        TapTapPayment.cancelTransaction(
          p.merchantId,
          p.transactionId,
          p.orderId
        ).getOrThrow()
      }.onSuccess {
        CheckOutTechnologyTrack.ConfirmPayment.error(
          false,
          msg,
          ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR.toString()
        )
        deferred.complete(
          Result.failure(
            PaymentException(
              ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR,
              msg
            )
          )
        )
      }.onFailure {
        CheckOutTechnologyTrack.ConfirmPayment.error(
          false,
          msg,
          ErrorCode.PAYMENT_FAILED.toString()
        )
        deferred.complete(
          Result.failure(
            PaymentException(
              ErrorCode.PAYMENT_FAILED,
              msg
            )
          )
        )
      }
    }
  }

  /**
   * Shows the dialog and returns at once. The deferred is completed later, from a coroutine
   * started by one of the two dialog callbacks.
   */
  private fun retryConfirmPurchase(
    context: Context,
    p: Params,
    deferred: CompletableDeferred<Result<Boolean>>
  ) {
    CheckOutTechnologyTrack.ConfirmPayment.doubleCheckStart()
    runCatching {
      with(
        ConfirmPaymentDialog(
          context,
          {
            CheckOutBusinessTrack.StatusPage.clickConfirmDialogSureButton(p.transactionId)
            // Sure-button path: on success the deferred gets the backend's Boolean; on failure
            // confirmError first tries to cancel the transaction.
            scope.launch {
              TapTapPayment.confirmTransaction(
                p.merchantId,
                p.transactionId,
                p.orderId
              ).let { result ->
                result.onSuccess {
                  deferred.complete(Result.success(it))
                  CheckOutTechnologyTrack.ConfirmPayment.succeed()
                }
                result.onFailure {
                  confirmError(p, deferred, it.message ?: "confirm order failed, confirm error")
                }
              }
            }
          }, {
            CheckOutBusinessTrack.StatusPage.clickConfirmDialogCancelButton(p.transactionId)
            CheckOutTechnologyTrack.ConfirmPayment.cancel()
            scope.launch {
              TapTapPayment.cancelTransaction(
                p.merchantId,
                p.transactionId,
                p.orderId
              ).let { result ->
                result.onFailure {
                  deferred.complete(
                    Result.failure(
                      PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        "cancel order failed"
                      )
                    )
                  )
                }
                result.onSuccess {
                  deferred.complete(
                    Result.failure(
                      PaymentException(
                        ErrorCode.PAYMENT_CANCEL,
                        "confirm order failed, user cancel"
                      )
                    )
                  )
                }
              }
            }
          }
        )
      ) {
        show()
        CheckOutBusinessTrack.StatusPage.viewConfirmPaymentDialog(p.transactionId)
      }
    }.onFailure {
      // Reached if building or showing the dialog throws. confirmError still asks the backend to
      // cancel the transaction before reporting failure.
      confirmError(p, deferred, "confirm order failed, dialog show error")
    }
  }

  suspend fun confirmPaid(
    context: Context, p: Params
  ): Result<Boolean> {
    CheckOutTechnologyTrack.ConfirmPayment.confirmOrderStart()
    CheckOutTechnologyTrack.ConfirmPayment.setPaymentMethod(
      p.method?.method ?: "",
      p.method?.provider ?: ""
    )
    CheckOutTechnologyTrack.ConfirmPayment.setTransactionId(p.transactionId ?: "")
    val deferred = CompletableDeferred<Result<Boolean>>()
    // TextUtils.isEmpty is true for null as well as an empty id, so either returns PAYMENT_FAILED
    // without a dialog, after the tracking calls above have run.
    if (TextUtils.isEmpty(p.transactionId)) {
      return Result.failure(
        PaymentException(
          ErrorCode.PAYMENT_FAILED,
          "confirm order failed, purchaseId is empty"
        )
      )
    }
    retryConfirmPurchase(context, p, deferred)
    // Suspends until a callback coroutine completes the deferred. CompletableDeferred keeps only
    // its first completion.
    return deferred.await()
  }

}
