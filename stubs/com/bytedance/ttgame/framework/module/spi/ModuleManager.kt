// Stand-in for the GSDK host's module manager, which can't be had: services that the host
// registers, else the first implementation that java.util.ServiceLoader finds, kept as one instance.
package com.bytedance.ttgame.framework.module.spi

import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

object ModuleManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> registerService(type: Class<T>, service: T) {
        services[type] = service
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getService(type: Class<T>): T? {
        val service = services[type]
            ?: ServiceLoader.load(type, type.classLoader).firstOrNull()?.let { services.putIfAbsent(type, it) ?: it }
        return service as T?
    }
}
