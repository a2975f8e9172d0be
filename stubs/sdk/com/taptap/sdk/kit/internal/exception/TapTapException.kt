// Stand-in for the base SDK's exceptions.
package com.taptap.sdk.kit.internal.exception

open class TapTapException(message: String?, val code: Int = -1) : Exception(message)

class TapSdkNotInitializedException(msg: String) : RuntimeException(msg)
