/*
 * Wraps the base context through TapLocalizeUtil before it is attached, and in onCreate uses the
 * constructor's layout id as the content view unless that id is NO_LAYOUT_ID.
 */
package com.taptap.payment.checkout.page.base

import android.content.Context
import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil

open class BaseActivity(
        @LayoutRes private var layoutId: Int
) : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subclasses that pass NO_LAYOUT_ID (-1) skip setContentView and must set their own
        // content.
        if (layoutId != NO_LAYOUT_ID) {
            setContentView(layoutId)
        }
    }

    public companion object {
        public const val NO_LAYOUT_ID: Int = -1
    }
}
