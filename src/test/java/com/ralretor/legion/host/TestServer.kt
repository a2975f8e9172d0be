/*
 * Holds one lazily created payment server for the whole JVM; its first access also sets the HTTPS
 * proxy and API base system properties, so tests touch it before the host starts.
 */
package com.ralretor.legion.host

/**
 * One payment server stand-in per test JVM, with the SDK stand-in pointed at it, and Alipay's SDK, which calls
 * its gateways on the internet, sent to a proxy on 127.0.0.1 that refuses (it then answers at once).
 */
object TestServer {
    val server: PaymentServer by lazy {
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "9")
        PaymentServer().start().also { System.setProperty("tapsdk.api.base", it.baseUrl) }
    }
}
