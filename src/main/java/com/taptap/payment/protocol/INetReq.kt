/*
 * Authorizes an order with a token, returning a Result whose value type is left open.
 */
package com.taptap.payment.protocol

import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Implementations register as a ServiceManager service.
 */
interface INetReq : ServiceManager.Service {
    suspend fun authorOrder(orderId: String, token: String): Result<*>
}
