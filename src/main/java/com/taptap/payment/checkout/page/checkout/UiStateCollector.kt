/*
 * Turns each UIState emitted by CheckOutPageViewModel into a change on CheckOutPage: Loading and
 * Failed switch the page's loading widget, and Success passes a list to showContent.
 */
package com.taptap.payment.checkout.page.checkout

import com.taptap.payment.checkout.page.widget.LoadingWidget
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.report

import kotlinx.coroutines.flow.FlowCollector

class UiStateCollector(private val page: CheckOutPage) :
    FlowCollector<CheckOutPageViewModel.UIState> {
    override suspend fun emit(value: CheckOutPageViewModel.UIState) {
        when (value) {
            is CheckOutPageViewModel.UIState.Failed -> {
                // Every failure is reported and the retry state is shown; only a PaymentException
                // other than NETWORK_ERROR is also sent to the activity as a failed result.
                value.error.report()
                page.loadingWidget?.switchState(LoadingWidget.PageState.Failed)
                if (value.error is PaymentException) {
                    if (value.error.code != ErrorCode.NETWORK_ERROR) {
                        page.purchaseError(value.error)
                    }
                }
            }

            is CheckOutPageViewModel.UIState.Loading -> {
                page.loadingWidget?.switchState(LoadingWidget.PageState.Loading)
            }

            is CheckOutPageViewModel.UIState.Success -> {
                // A list saved when the view was destroyed takes priority over the data that was
                // just loaded.
                page.showContent(
                    if (page.viewModel.savedRestoreData.isEmpty()) value.data else page.viewModel.savedRestoreData
                )
            }
        }
    }
}
