/*
 * One product as decoded from the server, with region_id mapped to regionId; only id is required,
 * and a missing price decodes as an empty TapTapPriceBean.
 */
package com.taptap.payment.iap.api.bean

import com.taptap.payment.protocol.bean.TapTapPriceBean
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductDetailInternalBean(
    val id: String,
    val type: String? = null,
    val name: String? = null,
    val description: String? = null,
    val price: TapTapPriceBean = TapTapPriceBean(),
    @SerialName("region_id")
    val regionId: String? = null,
)
