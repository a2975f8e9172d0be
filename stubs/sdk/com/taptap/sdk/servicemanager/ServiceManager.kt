// Stand-in for the base SDK's ServiceManager: answers from the project's generated *_ServiceFactory
// classes (loaded by name) plus this stand-in's own OpenLogService and DBService.
package com.taptap.sdk.servicemanager

import com.taptap.sdk.common.services.LogOpenLogService
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.core.DBService
import com.taptap.sdk.core.LogDBService

object ServiceManager {

    /** Marker for an interface that ServiceManager can hand out. */
    interface Service

    private val factories = listOf(
        "com.taptap.sdk.services.Base_ServiceFactory",
        "com.taptap.sdk.services.Core_ServiceFactory",
        "com.taptap.sdk.services.Third_party_payment_alipaycn_ServiceFactory",
    )

    /** Interface -> implementation classes, every factory's sets merged in factory order. */
    private val bindings: Map<Class<*>, Set<Class<*>>> by lazy {
        val merged = LinkedHashMap<Class<*>, Set<Class<*>>>()
        merged[OpenLogService::class.java] = setOf(LogOpenLogService::class.java)
        merged[DBService::class.java] = setOf(LogDBService::class.java)
        for (name in factories) {
            val factory = Class.forName(name)
            @Suppress("UNCHECKED_CAST")
            val provided = factory.getMethod("provide").invoke(factory.getDeclaredConstructor().newInstance())
                as Map<Class<*>, Set<Class<*>>>
            provided.forEach { (key, impls) -> merged[key] = merged[key].orEmpty() + impls }
        }
        merged
    }

    private val instances = HashMap<Class<*>, Any>()

    fun <T> getService(clazz: Class<T>): T? = getServices(clazz).firstOrNull()

    /** One instance per implementation class, created on first request. */
    @Synchronized
    fun <T> getServices(clazz: Class<T>): List<T> = bindings[clazz].orEmpty().map { impl ->
        clazz.cast(instances.getOrPut(impl) { impl.getDeclaredConstructor().apply { isAccessible = true }.newInstance() })
    }
}
