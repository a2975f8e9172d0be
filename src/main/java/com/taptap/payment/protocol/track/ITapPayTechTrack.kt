/*
 * Service form of the payment duration marks; TapPayTechTrackImpl forwards each call to the one
 * TapPaymentTechnologyTrack.PaymentDuration object, so every caller writes the same record.
 */
package com.taptap.payment.protocol.track

import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Lets provider modules mark points of the current payment's duration.
 */
interface ITapPayTechTrack : ServiceManager.Service {
    fun setPaymentDurationEndType(type: String, message: String)

    fun setPaymentDurationOpenUrlTime()

    fun setPaymentDurationReturnUrlTime()
}

class TapPayTechTrackImpl : ITapPayTechTrack {
    override fun setPaymentDurationEndType(type: String, message: String) =
        TapPaymentTechnologyTrack.PaymentDuration.endType(type, message)

    override fun setPaymentDurationOpenUrlTime() = TapPaymentTechnologyTrack.PaymentDuration.openUrlTime()

    override fun setPaymentDurationReturnUrlTime() = TapPaymentTechnologyTrack.PaymentDuration.returnUrlTime()
}
