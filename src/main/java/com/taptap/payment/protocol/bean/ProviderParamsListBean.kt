/*
 * Decodes per-provider settings, keeping each provider's values as a raw JSON object; a missing
 * list decodes as empty, and missing params as null values.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Per-provider settings from /checkout/v1/params.
 */
@Serializable
data class ProviderParamsListBean(val list: List<ProviderParamsBean> = emptyList()) {

    @Serializable
    data class ProviderParamsBean(val provider: String, val params: Params = Params()) {

        @Serializable
        data class Params(val values: JsonObject? = null)
    }
}
