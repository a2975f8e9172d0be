// Stand-in for the base SDK's TapTap sign-in. The store's sign-in sheet is answered by system property
// tapsdk.login.answer = accept (default) | cancel | fail; accepting signs in a local account made from
// tapsdk.login.name / tapsdk.login.email, kept until logout().
package com.taptap.sdk.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import java.util.UUID

class TapTapAccount(
    val unionId: String,
    val openId: String,
    val name: String,
    val email: String,
    val avatar: String,
    val accessToken: String,
)

object TapTapLogin {

    @Volatile
    private var account: TapTapAccount? = null

    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = account

    /** The callback runs later on the main thread, as the sign-in sheet answers. */
    @JvmStatic
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        val answer = System.getProperty("tapsdk.login.answer", "accept")
        TapLogger.logd("TapTapLogin", "sign-in for ${scopes.joinToString()}: $answer")
        Handler(Looper.getMainLooper()).post {
            when (answer) {
                "cancel" -> callback.onCancel()
                "fail" -> callback.onFail(TapTapException("sign-in failed"))
                else -> callback.onSuccess(signIn())
            }
        }
    }

    @JvmStatic
    fun logout() {
        account = null
    }

    private fun signIn(): TapTapAccount {
        val name = System.getProperty("tapsdk.login.name", "Player")
        val email = System.getProperty("tapsdk.login.email") ?: "${name.lowercase()}@example.com"
        val openId = uuid("open:$name:$email")
        return TapTapAccount(
            unionId = uuid("union:$email"),
            openId = openId,
            name = name,
            email = email,
            avatar = "https://example.com/avatar/$openId.png",
            accessToken = uuid("token:$openId:${System.currentTimeMillis()}"),
        ).also { account = it }
    }

    private fun uuid(seed: String) = UUID.nameUUIDFromBytes(seed.toByteArray()).toString()
}
