// Stand-in for the base SDK's public options class (the one Java builds); region 0 = CN, 1 = GLOBAL.
package com.taptap.sdk.core

import com.taptap.sdk.initializer.api.model.RegionType

class TapTapSdkOptions(clientId: String, clientToken: String, region: Int) :
    com.taptap.sdk.initializer.api.option.TapTapSdkOptions(
        clientId, clientToken, if (region == 0) RegionType.CN else RegionType.GLOBAL
    ) {
    /** Turns TapLogger's debug lines on or off once TapTapSdk.init has run. */
    var enableLog: Boolean = false
}
