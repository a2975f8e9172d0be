/*
 * Builds a new map on each call that binds the ITapPayTechTrack service interface to its set of
 * implementation classes, here TapPayTechTrackImpl alone.
 */
package com.taptap.sdk.services;

import com.taptap.payment.protocol.track.ITapPayTechTrack;
import com.taptap.payment.protocol.track.TapPayTechTrackImpl;
import com.taptap.sdk.servicemanager.ServiceManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.SetsKt;

public final class Base_ServiceFactory {
    public final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> provide() {
        final Map<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> services = new LinkedHashMap<>();

        // The local set shares the interface's name, but ITapPayTechTrack.class still means the
        // type. On the new map the lookup finds nothing, so an empty set is stored. plus then
        // returns a new one-element set, and the put replaces the empty entry.
        Set<Class<? extends ServiceManager.Service>> ITapPayTechTrack = services.get(ITapPayTechTrack.class);
        if (ITapPayTechTrack == null) {
            ITapPayTechTrack = SetsKt.emptySet();
            services.put(ITapPayTechTrack.class, ITapPayTechTrack);
        }
        final Pair<Class<? extends ServiceManager.Service>, Set<Class<? extends ServiceManager.Service>>> services0 = TuplesKt.to(ITapPayTechTrack.class, SetsKt.plus(ITapPayTechTrack, TapPayTechTrackImpl.class));
        services.put(services0.getFirst(), services0.getSecond());

        return services;
    }
}
