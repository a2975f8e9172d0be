// Stand-in for the base SDK's HTTP client configuration (see TapHttpCall for the request itself).
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam

/** One client per SDK module: [name]/[version] go out as the User-Agent. */
class TapHttp private constructor(
    internal val name: String,
    internal val version: String,
    internal val logEnable: Boolean,
    internal val readTimeoutMs: Long,
    internal val authorization: Boolean,
) {
    fun get(path: String): AbsTapHttpParam<*> = AbsTapHttpParam.Get(this, path)

    fun postJson(path: String): AbsTapHttpParam<*> = AbsTapHttpParam.PostJson(this, path)

    class Builder internal constructor(private val name: String, private val version: String) {
        private var logEnable = false
        private var readTimeoutMs = 0L
        private var authorization = false

        fun setLogEnable(enable: Boolean) = apply { logEnable = enable }

        /** 0 (the default) keeps the platform's read timeout. */
        fun readTimeout(ms: Long) = apply { readTimeoutMs = ms }

        /** Sends "Authorization: Bearer <openId>" while a TapTapLogin account is signed in. */
        fun enableAuthorization() = apply { authorization = true }

        fun build() = TapHttp(name, version, logEnable, readTimeoutMs, authorization)
    }

    companion object {
        fun newBuilder(name: String, version: String) = Builder(name, version)
    }
}
