package com.ralretor.legion.host

/**
 * One payment server stand-in per test JVM, with the SDK stand-in pointed at it.
 */
object TestServer {
    val server: PaymentServer by lazy {
        PaymentServer().start().also { System.setProperty("tapsdk.api.base", it.baseUrl) }
    }
}
