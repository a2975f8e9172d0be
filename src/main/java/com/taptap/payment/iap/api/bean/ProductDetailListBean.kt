/*
 * Decoded product query reply: products, ids reported unavailable and app info, each null when
 * absent.
 */
package com.taptap.payment.iap.api.bean

import com.taptap.payment.protocol.bean.AppInfoBean
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductDetailListBean(
    val list: List<ProductDetailInternalBean>? = null,
    @SerialName("unavailable_product_ids")
    val unavailableProductIds: List<String>? = null,
    @SerialName("app_info")
    val appInfo: AppInfoBean? = null,
)
