/*
 * Holds the open log given at init and forwards each tracking map to it, naming the event by the
 * map's action entry.
 */
package com.taptap.payment.protocol.track

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

/**
 * Sends tracking events to the open log handed over at init; events before init are dropped.
 */
object PaymentTrackManager {

    private var openlog: ITapOpenlog? = null

    fun init(openlog: ITapOpenlog?) {
        this.openlog = openlog
    }

    fun traceTechnology(data: Map<String, String>) {
        // A map without action is still sent, under an empty name.
        openlog?.logTechnology(data["action"] ?: "", data)
    }

    fun traceBusiness(data: Map<String, String>) {
        openlog?.logBusiness(data["action"] ?: "", data)
    }
}
