/*
 * Payment configuration decoded via kotlinx.serialization, keyed by method name.
 */
package com.taptap.payment.core.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentConfigBean(var methods: Map<String, ProviderInfo>) {
    /**
     * Per-method provider entry; JSON key is_generic fills isGeneric.
     */
    @Serializable
    data class ProviderInfo(
        val provider: String,
        @SerialName("is_generic")
        val isGeneric: Boolean,
    )
}
