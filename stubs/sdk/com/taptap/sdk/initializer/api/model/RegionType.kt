// Stand-in for the base SDK's region enum.
package com.taptap.sdk.initializer.api.model

enum class RegionType { CN, GLOBAL }
