/*
 * Groups two decodable shapes of provider params, Generic and AlipayCN; each maps snake_case keys
 * and leaves every field optional, so a reply missing any key still decodes.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The provider-specific "params" of a pay or create reply.
 */
class ProviderParamsBean {

    @Serializable
    data class Generic(
        @SerialName("open_url")
        val url: String? = null,
        val error: String? = null,
        @SerialName("auth_code_field")
        val authCodeField: String? = null,
    )

    @Serializable
    data class AlipayCN(
        @SerialName("order_str")
        val orderStr: String? = null,
        @SerialName("order_url")
        val orderUrl: String? = null,
    )
}
