/*
 * Serves INetReq order authorization by forwarding it to PaymentNetProxy, which needs its delegate
 * installed first.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.sdk.servicemanager.annotation.Service

@Service
class IPayNetReqDefaultImpl : INetReq{
    override suspend fun authorOrder(orderId: String, token: String): Result<TapTapTransaction> {
        // orderId goes in as transactionId and token as paramsNonce.
        return PaymentNetProxy.authorize(orderId,token)
    }
}
