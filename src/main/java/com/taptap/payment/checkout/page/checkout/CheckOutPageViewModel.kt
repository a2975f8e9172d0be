/*
 * Holds the checkout page state. checkOut sets pageSate to Loading, then calls
 * CheckOutNet.checkout on the IO dispatcher and publishes either Success with the converted
 * payment items or Failed with the error. The converted items are also copied into
 * savedRestoreData, and the response's region id is kept for isSelectedSameRegion. Factory passes
 * the same checkout params into each instance it creates.
 */
package com.taptap.payment.checkout.page.checkout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.CheckOutNet
import com.taptap.payment.checkout.net.bean.CheckoutBean
import com.taptap.payment.checkout.net.convert.PaymentCheckOutResponseConvert
import com.taptap.payment.checkout.net.entity.PaymentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CheckOutPageViewModel(
    private val checkOutParams: TapTapCheckOutParams?
) : ViewModel() {



    sealed class UIState {
        object Loading : UIState()
        class Success(val data: List<PaymentItem>) : UIState()
        class Failed(val error: Throwable) : UIState()
    }

    /**
     * Assigned from the IO coroutine; as a StateFlow, collectors only ever see the latest state.
     */
    var pageSate: MutableStateFlow<UIState> = MutableStateFlow(UIState.Loading)

    private fun getPaymentItemByCheckOutBean(
        response: CheckoutBean
    ): List<PaymentItem> {
        val success = PaymentCheckOutResponseConvert.convert(
            response
        )
        // Each successful conversion replaces the restore list rather than appending to it.
        saveRestoreData(success)
        return success
    }

    fun checkOut() {
        pageSate.value = UIState.Loading

        viewModelScope.launch(Dispatchers.IO) {
            CheckOutNet.checkout(checkOutParams).onSuccess {
                // the region is only remembered when a response body came back
                if (it != null) {
                    currentRegionId = it.region.id
                }
                // A null body still yields Success, with an empty list, and leaves
                // savedRestoreData and currentRegionId as they were.
                pageSate.value = UIState.Success(it?.let {
                    getPaymentItemByCheckOutBean(
                        response = it
                    )
                } ?: emptyList())
            }.onFailure {
                pageSate.value = UIState.Failed(it)
            }
        }
    }

    /**
     * Stays null until a checkout returns a body, so isSelectedSameRegion(null) is true before
     * then.
     */
    private var currentRegionId: String? = null

    fun isSelectedSameRegion(currentRegion: String?) = currentRegionId == currentRegion

    var savedRestoreData = mutableListOf<PaymentItem>()

    fun saveRestoreData(restoreData: List<PaymentItem>) {
        savedRestoreData.clear()
        savedRestoreData.addAll(restoreData)
    }

    class Factory(
        private val checkOutParams: TapTapCheckOutParams?
    ) : ViewModelProvider.NewInstanceFactory() {
        /**
         * The cast is unchecked: whatever modelClass is requested, a CheckOutPageViewModel is
         * returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CheckOutPageViewModel(
                checkOutParams
            ) as T
        }
    }
}
