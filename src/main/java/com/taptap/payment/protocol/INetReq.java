package com.taptap.payment.protocol;

import com.taptap.sdk.servicemanager.ServiceManager;

import kotlin.Result;
import kotlin.coroutines.Continuation;

/**
 * Implementations register as a ServiceManager service; the suspend method returns a Result or
 * Kotlin's suspension marker.
 */
public interface INetReq extends ServiceManager.Service {
    // Suspend function in continuation-passing form; the suffix comes from Kotlin's name mangling.
    Object authorOrder_0E7RQCE(String firstArg, String secondArg, Continuation<? super Result<?>> continuation);
}
