/*
 * Create-trade reply: the new transaction plus the server's "params", kept as raw JSON and null
 * when the server sends none.
 */
package com.taptap.payment.core.net.bean

import com.taptap.payment.protocol.bean.TapTapTransaction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CreateTradeResponseBean(
    val transaction: TapTapTransaction,
    @SerialName("params")
    val providerParams: JsonElement? = null,
)
