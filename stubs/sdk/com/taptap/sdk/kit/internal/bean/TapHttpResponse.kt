// Stand-in for the base SDK's reply envelope {"success": bool, "data": {...}} and its error body.
package com.taptap.sdk.kit.internal.bean

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

class TapHttpEnvelope(val success: Boolean, val data: JsonObject?)

/**
 * The envelope's data is always a JSON object. T is not used, so that handlers written as
 * TapHttpResponse<JsonObject> and TapHttpResponse<JsonObject?> both override ITapHttpResponseHandler.
 */
@Suppress("UNUSED_TYPEALIAS_PARAMETER")
typealias TapHttpResponse<T> = TapHttpEnvelope

@Serializable
data class TapHttpResponseError(val code: Int? = null, val msg: String? = null, val error: String? = null)
