/*
 * Maps service types to implementations by class name in a concurrent map. registerService ignores
 * null and rejects objects that are not instances of the class; getService returns null for a
 * miss.
 */
package com.heytap.nearx.cloudconfig

import java.util.concurrent.ConcurrentHashMap

/**
 * 服务注册中心
 */
class ServiceRegistry {

    private val services: MutableMap<String, Any> = ConcurrentHashMap()

    fun <T> registerService(clazz: Class<T>, o: T?) {
        o ?: return
        if (!clazz.isInstance(o)) {
            throw IllegalArgumentException("make sure you have correct service, current $o is not instance of $clazz")
        }
        val name = clazz.name
        // Registering under a class name that is already present replaces the earlier
        // implementation.
        services[name] = o
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getService(clazz: Class<T>): T? = services[clazz.name] as? T
}
