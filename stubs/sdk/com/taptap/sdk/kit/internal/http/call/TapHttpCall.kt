// Stand-in for the base SDK's HTTP call: a real request with HttpURLConnection to the base URL from system
// property tapsdk.api.base (default: the TapSDK API host, or the RND host when TapTapKit.isRND()).
package com.taptap.sdk.kit.internal.http.call

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.bean.TapHttpEnvelope
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.TapTapLogin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class TapHttpCall<T>(
    private val param: AbsTapHttpParam<*>,
    private val parser: TapHttpParser<T>,
    private val retry: TapHttpRetry<T>,
) {
    /** Any failure (IOException, unreadable body, handler's answer) comes back as Result.failure. */
    suspend fun enqueueResult(): Result<T> = retry.call { withContext(Dispatchers.IO) { execute() } }

    private fun execute(): Result<T> = try {
        val http = param.http
        val base = System.getProperty("tapsdk.api.base")
            ?: if (TapTapKit.isRND()) "https://tapsdk.api.xdrnd.com" else "https://tapsdk.tapapis.com"
        val query = param.query.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        val url = base + param.path + if (query.isEmpty()) "" else "?$query"
        val body = param.body?.takeIf { param.method == "POST" }?.toString()
        if (http.logEnable) TapLogger.logd("TapHttp", "${param.method} $url ${body ?: ""}")

        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = param.method
        if (http.readTimeoutMs > 0) conn.readTimeout = http.readTimeoutMs.toInt()
        conn.setRequestProperty("User-Agent", "${http.name}/${http.version}")
        val account = TapTapLogin.getCurrentTapAccount()
        if (http.authorization && account != null) conn.setRequestProperty("Authorization", "Bearer ${account.openId}")
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = conn.responseCode
        val text = try {
            (if (status >= 400) conn.errorStream else conn.inputStream)?.bufferedReader()?.use { it.readText() } ?: ""
        } finally {
            conn.disconnect()
        }
        if (http.logEnable) TapLogger.logd("TapHttp", "$status $url $text")

        val reply = TapJson.json.parseToJsonElement(text).jsonObject
        val envelope = TapHttpEnvelope(
            reply["success"]?.jsonPrimitive?.booleanOrNull ?: false,
            reply["data"] as? JsonObject,
        )
        parser.parse(envelope)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
