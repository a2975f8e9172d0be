/*
 * Builds a new map on each call that binds the IPayment service interface to a set holding
 * AlipayCNPayment alone.
 */
package com.taptap.sdk.services;

import com.taptap.payment.alipaycn.AlipayCNPayment;
import com.taptap.payment.protocol.IPayment;
import com.taptap.sdk.servicemanager.ServiceManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.SetsKt;

public final class Third_party_payment_alipaycn_ServiceFactory {
    public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
        final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> services = new LinkedHashMap<>();

        // The lookup on the new map returns null, so an empty set is stored. SetsKt.plus then
        // builds a new set with AlipayCNPayment added, and the put replaces the empty entry.
        Set<Class<? extends ServiceManager.Service>> IPayment = services.get(IPayment.class);
        if (IPayment == null) {
            IPayment = SetsKt.emptySet();
            services.put(IPayment.class, IPayment);
        }
        final Pair<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> services0 = TuplesKt.to(IPayment.class, SetsKt.plus(IPayment, AlipayCNPayment.class));
        services.put(services0.getFirst(), services0.getSecond());

        return services;
    }
}
