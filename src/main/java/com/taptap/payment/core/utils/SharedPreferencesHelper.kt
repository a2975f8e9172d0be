/*
 * Reads and writes string settings in one private SharedPreferences file, which is looked up
 * through the given Context on every call.
 */
package com.taptap.payment.core.utils

import android.content.Context
import android.content.SharedPreferences

object SharedPreferencesHelper {

    const val SAVE_FILE = "tap_payment_settings_prefs.xml"

    private fun getDefaultSP(context: Context): SharedPreferences {
        return context.getSharedPreferences(SAVE_FILE, Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getString(context: Context, key: String?, default: String?): String? {
        // Returns default when the key is absent.
        return getDefaultSP(context).getString(key, default)
    }

    @JvmStatic
    fun putStringWithApplying(context: Context, key: String?, value: String?) {
        // apply() updates the in-memory values at once and writes to disk asynchronously,
        // reporting no success or failure.
        getDefaultSP(context).edit().putString(key, value).apply()
    }
}
