/*
 * Runs under Robolectric so that Parcel and the application's resources work. Each mapping and
 * retry check runs the same expectations against both network layers, the PaymentSDKNetImpl
 * instance and IAPNet, so the two must agree. The tests share no state.
 */
package com.taptap.payment.protocol

import android.os.Parcel
import com.taptap.payment.core.net.impl.PaymentSDKNetImpl
import com.taptap.payment.iap.net.IAPNet
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode.*
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.error.toErrorText
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.json.TapJson
import java.io.IOException
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules under every payment error: server errors to ErrorCode, ErrorCode to response codes and texts, the
 * retries, and the transaction as it travels (parcel, JSON).
 */
@RunWith(RobolectricTestRunner::class)
class PaymentErrorsTest {

    @Test
    fun errorCodesFoldToResponseCodesAndTexts() {
        // Several codes fold into one response: PAYMENT_DOUBLE_CONFIRM_ERROR and PAYMENT_CANCEL
        // both become USER_CANCELED, and ORDER_NOT_APPROVED gets only the generic ERROR. The
        // code's name is the assertion message, so a failure names its entry.
        mapOf(
            ErrorCode.PAYMENT_TOO_MANY_REQUEST to RATE_LIMIT_EXCEEDED,
            ErrorCode.PRODUCT_HAS_UNFINISHED_PURCHASE to ITEM_ALREADY_OWNED,
            ErrorCode.ITEM_NOT_FOUND to ITEM_UNAVAILABLE,
            ErrorCode.NETWORK_ERROR to NETWORK_ERROR,
            ErrorCode.ORDER_VERIFY_ERROR to BILLING_UNAVAILABLE,
            ErrorCode.NOT_SUPPORT_PAYMENT to FEATURE_NOT_SUPPORTED,
            ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR to USER_CANCELED,
            ErrorCode.PAYMENT_CANCEL to USER_CANCELED,
            ErrorCode.INTERNAL_SERVER_ERROR to SERVICE_UNAVAILABLE,
            ErrorCode.NOT_LOGIN to NOT_LOGIN,
            ErrorCode.PAYMENT_ALREADY_PAID to PAYMENT_ALREADY_PAID,
            ErrorCode.ORDER_NOT_APPROVED to ERROR,
        ).forEach { (code, response) -> assertEquals(code.name, response, code.to()) }
        // An exception folds the same way but keeps its message, here "gone", as the result's
        // text.
        assertEquals(TapPaymentResult(ITEM_UNAVAILABLE, "gone"),
            PaymentException(ErrorCode.ITEM_NOT_FOUND, "gone").to())

        val context = RuntimeEnvironment.getApplication()
        // Some codes have a fixed text: NETWORK_ERROR drops the given message, and
        // ORDER_NOT_APPROVED gives its own text for null.
        assertEquals("Network error. Please check your connection and try again.",
            ErrorCode.NETWORK_ERROR.toErrorText("ignored", context))
        assertEquals("Payment failed.", ErrorCode.ORDER_NOT_APPROVED.toErrorText(null, context))
        // Others pass the given message through; with none, ORDER_NOT_FOUND gives an empty string
        // rather than a default text.
        assertEquals("sold out", ErrorCode.ITEM_NOT_FOUND.toErrorText("sold out", context))
        assertEquals("", ErrorCode.ORDER_NOT_FOUND.toErrorText(null, context))
    }

    @Test
    fun serverErrorsBecomeErrorCodes() {
        val core = PaymentSDKNetImpl()
        // The cast fails the test if either handler returns anything but a PaymentException.
        listOf<(TapHttpResponseError?) -> Throwable>(core::handleFailedResult, IAPNet::handleFailedResult).forEach { handle ->
            fun code(error: TapHttpResponseError?) = (handle(error) as PaymentException).code
            // With the business_code_error name the numeric code decides: 100004 is
            // ORDER_NOT_FOUND, while an unmapped 42 becomes NETWORK_ERROR.
            assertEquals(ErrorCode.ORDER_NOT_FOUND, code(TapHttpResponseError(100004, "no order", "business_code_error")))
            assertEquals(ErrorCode.NETWORK_ERROR, code(TapHttpResponseError(42, "?", "business_code_error")))
            // Without a code the error name decides; an unknown name, or no error at all, gives
            // INTERNAL_SERVER_ERROR.
            assertEquals(ErrorCode.TIME_NOT_SYNC, code(TapHttpResponseError(null, null, "invalid_time")))
            assertEquals(ErrorCode.NOT_LOGIN, code(TapHttpResponseError(null, null, "access_denied")))
            assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, code(TapHttpResponseError(null, null, "boom")))
            assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, code(null))
            assertEquals("no order", handle(TapHttpResponseError(100004, "no order", "business_code_error")).message)
        }
    }

    /**
     * Both retries: four attempts at most, stopping at a success, and waiting 1 s then 2 s only after an IOException
     * or their own code; counted over 2.5 s (the third attempt after a wait would come at 3 s).
     */
    @Test
    fun retriesWaitOnlyForTheirCode() = runBlocking {
        val core = PaymentSDKNetImpl()
        val retries = listOf<suspend (suspend () -> Result<Unit>) -> Result<Unit>>(
            { core.retry(ErrorCode.ORDER_NOT_APPROVED, it) }, { IAPNet.retry(ErrorCode.ORDER_NOT_APPROVED, it) })
        // Each answer is returned on every attempt. ORDER_NOT_FOUND stands for a code the retry
        // does not wait for.
        val answers = listOf(Result.success(Unit), Result.failure(PaymentException(ErrorCode.ORDER_NOT_FOUND, "")),
            Result.failure(PaymentException(ErrorCode.ORDER_NOT_APPROVED, "")), Result.failure(IOException()))
        val attempts = retries.flatMap { retry ->
            answers.map { answer -> async { var n = 0; withTimeoutOrNull(2500) { retry { n++; answer } }; n } }
        }
        // Traced: success stops at 1. ORDER_NOT_FOUND is tried 4 times with no wait.
        // ORDER_NOT_APPROVED and IOException try at 0 s and 1 s, and the 2.5 s timeout cuts off
        // the next try, so each gives 2.
        assertEquals(listOf(1, 4, 2, 2, 1, 4, 2, 2), attempts.map { it.await() })
    }

    @Test
    fun transactionRoundTripsThroughParcelAndJson() {
        val price = TapTapPriceBean(60000, "CNY", "¥6.00")
        // Every field is set, including a nested method with its own price, so a field dropped by
        // the parcel or JSON code shows up as inequality.
        val transaction = TapTapTransaction("txn_1", "order_1", TapTapTransaction.TransactionState.REFUND_SUCCESS, "gems",
            price, "9001", 1L, 2L, PaymentMethodBean("upi", "razer_gold", PaymentMethodBean.Type.AUTO_DEBIT_ADD, price = price),
            PaymentBusinessType.IAP)
        // The second transaction has only its ids, so defaults and nulls must round-trip too.
        listOf(transaction, TapTapTransaction("txn_2", "order_2")).forEach {
            val parcel = Parcel.obtain()
            it.writeToParcel(parcel, 0)
            // Writing leaves the position at the end; without rewinding, createFromParcel would
            // read past the data.
            parcel.setDataPosition(0)
            assertEquals(it, TapTapTransaction.CREATOR.createFromParcel(parcel))
            parcel.recycle()
        }

        val json = TapJson.json.encodeToString(TapTapTransaction.serializer(), transaction)
        // The state is written as its number, 21 for REFUND_SUCCESS, not as its name.
        assertTrue(json, json.contains("\"status\":21"))
        assertEquals(transaction, TapJson.json.decodeFromString(TapTapTransaction.serializer(), json))
        // Status 13 matches no known state, yet decoding gives UNKNOWN instead of failing, and the
        // missing fields are accepted.
        val server = """{"transaction_id":"t","reference_order_id":"o","status":13,"type":"IAP"}"""
        TapJson.json.decodeFromString(TapTapTransaction.serializer(), server).let {
            assertEquals(TapTapTransaction.TransactionState.UNKNOWN, it.status)
            assertEquals(PaymentBusinessType.IAP, it.businessType)
        }
    }
}
