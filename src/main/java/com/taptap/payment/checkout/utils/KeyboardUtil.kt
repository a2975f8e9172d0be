/*
 * Checks and hides the soft keyboard: visibility is read from the decor view's window insets, and
 * hiding goes through the input method service.
 */
package com.taptap.payment.checkout.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object KeyboardUtil {

    /**
     * False as long as the window has reported no insets.
     */
    fun isSoftShowing(activity: Activity): Boolean =
        ViewCompat.getRootWindowInsets(activity.window.decorView)
            ?.isVisible(WindowInsetsCompat.Type.ime()) == true

    fun hideSoftInput(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The view's window token selects the window, and flags 0 sets no hide-only-if-implicit
        // limit.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
