/*
 * Reads the signed-in account's openId and signs in with the public_profile scope; success is
 * passed on as a JSON string holding the new openId under openid, and failure and cancel are
 * passed on unchanged. Java sees the openId getter as openId().
 */
package com.taptap.payment.protocol.utils

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import org.json.JSONObject

/**
 * The signed-in account's openId, and sign-in that answers a JSON with "openid".
 */
object TapPaymentLoginUtils {

    val openId: String
        @JvmName("openId") get() = getOpenId()

    /**
     * Returns an empty string when no account is signed in.
     */
    fun getOpenId(): String = TapTapLogin.getCurrentTapAccount()?.openId ?: ""

    fun login(activity: Activity, callback: TapTapCallback<String>) {
        TapTapLogin.loginWithScopes(activity, arrayOf("public_profile"), object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) {
                callback.onSuccess(JSONObject().put("openid", result.openId).toString())
            }

            override fun onFail(exception: TapTapException) = callback.onFail(exception)

            override fun onCancel() = callback.onCancel()
        })
    }
}
