/*
 * Builds a fresh AlertDialog with fixed resource texts on every show call, so calling show twice
 * stacks two dialogs. Each button runs only its own callback.
 */
package com.taptap.payment.checkout.page.pay.dialog

import android.app.AlertDialog
import android.content.Context
import com.taptap.payment.checkout.R

/**
 * Asks whether the payment was completed when the provider did not say so. It cannot be dismissed
 * without choosing, so exactly one of the two callbacks runs.
 */
class ConfirmPaymentDialog(
    private val context: Context,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
) {

    /**
     * The context has to be able to show a dialog window, such as an Activity.
     */
    fun show() {
        AlertDialog.Builder(context)
            .setTitle(R.string.tc_confirm_payment_title)
            .setMessage(R.string.tc_confirm_payment_message)
            .setPositiveButton(R.string.tc_confirm_payment_confirm) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.tc_confirm_payment_cancel) { _, _ -> onCancel() }
            .setCancelable(false)
            .show()
    }
}
