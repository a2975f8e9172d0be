// Stand-in for the base SDK's options as initialize tasks read them.
package com.taptap.sdk.initializer.api.option

import com.taptap.sdk.initializer.api.model.RegionType

open class TapTapSdkOptions(val clientId: String, val clientToken: String, val region: RegionType)
