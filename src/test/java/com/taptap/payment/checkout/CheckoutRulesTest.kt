/*
 * Checks three parts of the checkout without opening its page. The converter turns a CheckoutBean
 * into the page's ordered list entries. Results and params must survive a Parcel round trip in
 * order. The pay page view model must guard against a missing method or transaction.
 */
package com.taptap.payment.checkout

import android.app.Activity
import android.os.Looper
import android.os.Parcel
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.net.bean.CheckoutBean
import com.taptap.payment.checkout.net.convert.PaymentCheckOutResponseConvert
import com.taptap.payment.checkout.net.entity.OfferEntity
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.net.entity.PurchaseStatusEnum
import com.taptap.payment.checkout.page.pay.PayPageViewModel
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckoutRulesTest {

    private val price = TapTapPriceBean(60000, "CNY", "¥6.00")

    @Test
    fun theConverterListsProductOfferVisibleMethodsAndViewAllLast() {
        val methods = listOf(PaymentMethodBean("a"), PaymentMethodBean("b"), PaymentMethodBean("c"))
        // A discounted price: ¥5.00 now, ¥6.00 before, with 17 as the offer value.
        val discounted = TapTapPriceBean(50000, "CNY", "¥5.00", "¥6.00", 17)
        // With 3 methods and visibleMethodCount 2 the list is: product, offer, a, b (selected),
        // then a view-all entry holding c, which makes 5 entries.
        val split = PaymentCheckOutResponseConvert.convert(CheckoutBean(product = CheckoutBean.Product("60 Gems", price = discounted),
            paymentMethods = methods, selectedMethod = "b", visibleMethodCount = 2, offer = CheckoutBean.Offer(17)))
        val product = split[0] as ProductEntity
        assertEquals(listOf("¥5.00", "¥6.00"), listOf(product.formatPrice, product.originPrice))
        assertEquals(17, (split[1] as OfferEntity).offer)
        assertEquals(listOf("a" to false, "b" to true),
            split.subList(2, 4).map { (it as PaymentMethodWrapper).paymentMethod.method to it.selected })
        assertEquals(listOf("c"), (split[4] as PaymentViewAllChannelEntity).hideChannels.map { it.paymentMethod.method })
        assertEquals(5, split.size)

        // With 0, or with a count equal to the number of methods, all three are listed directly
        // with no view-all entry, and without an offer no offer entry follows the product.
        for (visible in listOf(0, 3)) {
            val all = PaymentCheckOutResponseConvert.convert(CheckoutBean(product = CheckoutBean.Product(price = price),
                paymentMethods = methods, visibleMethodCount = visible))
            assertNull((all[0] as ProductEntity).originPrice)
            assertEquals(listOf("a", "b", "c"), all.drop(1).map { (it as PaymentMethodWrapper).paymentMethod.method })
        }
    }

    @Test
    fun resultsAndParamsComeBackFromAParcelInOrder() {
        val transaction = TapTapTransaction("txn_1", "order_1", TapTapTransaction.TransactionState.SUCCESS, price = price)
        val params = TapTapCheckOutParams("order_1", PaymentBusinessType.IAP, null, TapTapGoodsDetail("60 Gems", null, price),
            "account", "gems", price, null)
        val parcel = Parcel.obtain()
        listOf(CheckoutResult.Cancel(), CheckoutResult.Succeed(transaction), params,
            CheckoutResult.Failed(TapPaymentResponseCode.NETWORK_ERROR, null)).forEach { parcel.writeParcelable(it, 0) }
        // A trailing int must read back as 42 after the four parcelables, showing that each read
        // consumed exactly what was written.
        parcel.writeInt(42)
        parcel.setDataPosition(0)
        // The test's class loader lets readParcelable find the checkout classes.
        val loader = javaClass.classLoader
        assertTrue(parcel.readParcelable<CheckoutResult>(loader) is CheckoutResult.Cancel)
        assertEquals(transaction, parcel.readParcelable<CheckoutResult.Succeed>(loader)!!.tapTapTransaction)
        assertEquals(params, parcel.readParcelable<TapTapCheckOutParams>(loader))
        val failed = parcel.readParcelable<CheckoutResult.Failed>(loader)!!
        assertEquals(TapPaymentResponseCode.NETWORK_ERROR to null, failed.tapPaymentResponseCode to failed.debugMessage)
        assertEquals(42, parcel.readInt())
        parcel.recycle()
    }

    @Test
    fun thePayPageLeavesInitOnceAndFailsWithoutAMethodOrATransaction() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val model = PayPageViewModel(null)
        // Paying with no method records a PAYMENT_FAILED error in savePurchaseStatus.
        model.pay(activity, null)
        val noMethod = model.savePurchaseStatus as PurchaseStatusEnum.PurchaseError
        assertEquals(ErrorCode.PAYMENT_FAILED, (noMethod.throwable as PaymentException).code)

        // Once out of its initial state the model ignores another pay, so after idling the status
        // is still the same error object.
        model.pay(activity, PaymentMethodBean("upi"))
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(noMethod, model.savePurchaseStatus)

        // Confirming without a transaction fails with PAYMENT_FAILED and keeps the method as the
        // error's channel.
        model.confirm(activity, null, PaymentMethodBean("upi"))
        val noTransaction = model.savePurchaseStatus as PurchaseStatusEnum.PurchaseError
        assertEquals(ErrorCode.PAYMENT_FAILED to "upi", (noTransaction.throwable as PaymentException).code to noTransaction.channel?.method)
    }
}
