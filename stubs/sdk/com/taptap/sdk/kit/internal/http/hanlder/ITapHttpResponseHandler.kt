// Stand-in for the base SDK's reply handler.
package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.bean.TapHttpResponse
import kotlinx.serialization.json.JsonObject

interface ITapHttpResponseHandler<T> {
    /** A non-null Result is the call's answer; null means success, and the parser decodes the data. */
    fun handleResponse(response: TapHttpResponse<JsonObject>?): Result<T>?
}
