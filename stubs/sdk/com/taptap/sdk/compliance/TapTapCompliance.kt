// Stand-in for the base SDK's anti-addiction service, kept in memory. Settings are system properties:
// tapsdk.compliance.allowance (seconds a day, 5400), tapsdk.compliance.age (-1 = unknown),
// tapsdk.compliance.monthlimit (20000).
package com.taptap.sdk.compliance

import android.app.Activity
import android.os.SystemClock
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.YearMonth

interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}

object TapTapCompliance {

    private var callback: TapTapComplianceCallback? = null

    /** SystemClock.elapsedRealtime() at startup; 0 when not started. */
    private var startedAt = 0L
    private var month = YearMonth.now().toString()
    private var monthTotal = 0

    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        this.callback = callback
    }

    /** Reports 500 (may play). */
    @JvmStatic
    fun startup(activity: Activity, userId: String) {
        startedAt = SystemClock.elapsedRealtime()
        callback?.onComplianceResult(500, emptyMap())
    }

    /** Reports 1000 (exited). */
    @JvmStatic
    fun exit() {
        startedAt = 0L
        callback?.onComplianceResult(1000, emptyMap())
    }

    /** Seconds left today; 0 before startup. */
    @JvmStatic
    fun getRemainingTime(): Int {
        if (startedAt == 0L) return 0
        val played = (SystemClock.elapsedRealtime() - startedAt) / 1000
        return (Integer.getInteger("tapsdk.compliance.allowance", 5400) - played).coerceAtLeast(0).toInt()
    }

    @JvmStatic
    fun getAgeRange(): Int = Integer.getInteger("tapsdk.compliance.age", -1)

    @JvmStatic
    @Synchronized
    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>) {
        val total = total() + amount
        monthTotal = total
        callback.onSuccess(buildJsonObject { put("amount", amount); put("month_total", total) })
    }

    @JvmStatic
    @Synchronized
    fun checkPaymentLimit(activity: Activity, amount: Int, callback: TapTapCallback<CheckPaymentResult>) {
        callback.onSuccess(CheckPaymentResult(total() + amount <= Integer.getInteger("tapsdk.compliance.monthlimit", 20000)))
    }

    /** This month's total; a new month starts from 0. */
    private fun total(): Int {
        val now = YearMonth.now().toString()
        if (month != now) {
            month = now
            monthTotal = 0
        }
        return monthTotal
    }
}
