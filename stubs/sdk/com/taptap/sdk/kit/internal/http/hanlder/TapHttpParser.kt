// Stand-in for the base SDK's reply parser.
package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.serialization.json.JsonObject

abstract class TapHttpParser<T> {

    internal abstract fun parse(response: TapHttpResponse<JsonObject>): Result<T>

    /** Asks [handler] first; when it has no answer, [parseData] turns the envelope's data into the value. */
    class SdkDefaultParser<T>(
        private val handler: ITapHttpResponseHandler<T>,
        private val parseData: (JsonObject?) -> T?,
    ) : TapHttpParser<T>() {
        override fun parse(response: TapHttpResponse<JsonObject>): Result<T> =
            handler.handleResponse(response)
                ?: parseData(response.data)?.let { Result.success(it) }
                ?: Result.failure(TapTapException("data decode failed"))
    }
}
