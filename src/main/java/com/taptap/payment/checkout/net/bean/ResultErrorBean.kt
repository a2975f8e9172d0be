package com.taptap.payment.checkout.net.bean

import kotlinx.serialization.Serializable

/**
 * The data of a failed reply: {"code": 400001, "msg": "...", "error": "business_code_error"}.
 */
@Serializable
data class ResultErrorBean(
    val code: Int? = null,
    val msg: String? = null,
    val error: String? = null,
)
