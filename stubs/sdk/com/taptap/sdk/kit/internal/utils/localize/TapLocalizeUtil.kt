// Stand-in for the base SDK's locale wrapper: no language override, the context is used as is.
package com.taptap.sdk.kit.internal.utils.localize

import android.content.Context

object TapLocalizeUtil {
    fun wrapperContext(context: Context): Context = context
}
