/*
 * Image reference decoded from JSON; a missing url decodes as null.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.Serializable

@Serializable
data class ImageBean(val url: String? = null)
