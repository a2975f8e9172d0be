/*
 * Wraps the reply's list key. A reply without that key decodes to null, not to an empty list.
 */
package com.taptap.payment.checkout.net.bean

import com.taptap.payment.protocol.bean.PurchaseInternalBean
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UnfinishedOrderListBean(
    @SerialName("list")
    val unfinishedPurchaseList: List<PurchaseInternalBean>? = null
)
