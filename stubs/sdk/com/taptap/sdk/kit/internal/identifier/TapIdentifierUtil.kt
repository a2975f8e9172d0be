// Stand-in for the base SDK's device identifier: a random UUID kept for the life of the install.
package com.taptap.sdk.kit.internal.identifier

import android.content.Context
import java.util.UUID

object TapIdentifierUtil {

    @Synchronized
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("tapsdk_identifier", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }
}
