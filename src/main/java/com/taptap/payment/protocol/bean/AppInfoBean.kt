/*
 * Serializable app info read from the JSON keys id, title, title_labels and icon. Every field
 * except icon defaults to null, and a missing icon becomes an empty ImageBean.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppInfoBean(
    @SerialName("id") var id: Long? = null,
    @SerialName("title") var title: String? = null,
    @SerialName("title_labels") var titleLabels: List<String>? = null,
    @SerialName("icon") var icon: ImageBean = ImageBean(),
)
