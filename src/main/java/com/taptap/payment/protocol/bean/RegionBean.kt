/*
 * Region decoded from JSON; only id is required.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.Serializable

@Serializable
data class RegionBean(val id: String, val name: String? = null)
