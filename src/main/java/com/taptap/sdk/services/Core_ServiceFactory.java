/*
 * Builds a new LinkedHashMap on each call that binds three service interfaces to their
 * implementation sets: ITapSDKManager to TapSDKManager, INetReq to IPayNetReqDefaultImpl and
 * IPayment to GenericPayment. The keys keep this insertion order. Each entry is built the same
 * way: look it up, store an empty set if it is absent, then put a new set with the implementation
 * added.
 */
package com.taptap.sdk.services;

import com.taptap.payment.core.initializer.TapSDKManager;
import com.taptap.payment.core.net.impl.IPayNetReqDefaultImpl;
import com.taptap.payment.core.payments.GenericPayment;
import com.taptap.payment.protocol.INetReq;
import com.taptap.payment.protocol.IPayment;
import com.taptap.payment.protocol.ITapSDKManager;
import com.taptap.sdk.servicemanager.ServiceManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.SetsKt;

public final class Core_ServiceFactory {
    public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
        final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> services = new LinkedHashMap<>();

        // Locals share their interface names, yet each X.class still names the interface type. On
        // this new map the lookup is null, so ITapSDKManager first maps to an empty set and then
        // to {TapSDKManager}.
        Set<Class<? extends ServiceManager.Service>> ITapSDKManager = services.get(ITapSDKManager.class);
        if (ITapSDKManager == null) {
            ITapSDKManager = SetsKt.emptySet();
            services.put(ITapSDKManager.class, ITapSDKManager);
        }
        final Pair<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> services0 = TuplesKt.to(ITapSDKManager.class, SetsKt.plus(ITapSDKManager, TapSDKManager.class));
        services.put(services0.getFirst(), services0.getSecond());

        Set<Class<? extends ServiceManager.Service>> INetReq = services.get(INetReq.class);
        if (INetReq == null) {
            INetReq = SetsKt.emptySet();
            services.put(INetReq.class, INetReq);
        }
        final Pair<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> services1 = TuplesKt.to(INetReq.class, SetsKt.plus(INetReq, IPayNetReqDefaultImpl.class));
        services.put(services1.getFirst(), services1.getSecond());

        // The Alipay factory also keys IPayment, with AlipayCNPayment. Each factory returns its
        // own separate map, so this one holds only GenericPayment.
        Set<Class<? extends ServiceManager.Service>> IPayment = services.get(IPayment.class);
        if (IPayment == null) {
            IPayment = SetsKt.emptySet();
            services.put(IPayment.class, IPayment);
        }
        final Pair<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> services2 = TuplesKt.to(IPayment.class, SetsKt.plus(IPayment, GenericPayment.class));
        services.put(services2.getFirst(), services2.getSecond());

        return services;
    }
}
