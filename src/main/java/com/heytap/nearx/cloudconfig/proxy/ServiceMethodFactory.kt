/*
 * Turns config service interfaces into dynamic proxies that read cloud configs. A service class is
 * first mapped to a ServiceFilter, which names its config id, and newProxy resolves that id once.
 * After that, each call on the proxy builds a handler for every argument from the registered
 * annotation parsers, through the controller. It then hands the config id, method name, handlers
 * and arguments to the controller's call adapter for the method's return type, and a
 * ProviderManager gathers the providers made for the configs.
 */
package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.CloudEnv
import com.heytap.nearx.cloudconfig.anotation.AnnotationParser
import com.heytap.nearx.cloudconfig.api.DataProvider
import com.heytap.nearx.cloudconfig.api.ServiceFilter
import com.heytap.nearx.cloudconfig.bean.MethodParams
import common.log.core.Logger
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Makes the config services' proxies: each method call queries the config its service names. */
class ServiceMethodFactory(private val ctrl: CloudConfigCtrl) {
    /**
     * A later registration for the same class replaces the earlier filter.
     */
    private val serviceFilters = ConcurrentHashMap<Class<*>, ServiceFilter>()
    private val annotationParsers = CopyOnWriteArrayList<AnnotationParser>()
    private val providers = ProviderManager()

    /** The providers made for this instance's configs. */
    class ProviderManager {
        val providers = CopyOnWriteArrayList<DataProvider<*>>()

        fun addProvider(provider: DataProvider<*>) {
            providers.add(provider)
        }
    }

    fun providerManager() = providers

    fun registerServiceFilter(serviceFilter: ServiceFilter, env: CloudEnv, logger: Logger, vararg clazz: Class<*>) {
        clazz.forEach { serviceFilters[it] = serviceFilter }
        logger.debug("ServiceFilter", "${clazz.map { it.simpleName }} read configs named by $serviceFilter ($env)")
    }

    fun registerAnnotationParser(annotationParser: AnnotationParser) {
        // Parsers are kept once each, by equality, in registration order, and parameterHandler
        // asks them in that order.
        if (!annotationParsers.contains(annotationParser)) annotationParsers.add(annotationParser)
    }

    /** (config id, version) of [service], as its registered filter names it. */
    fun configInfo(service: Class<*>): Pair<String, Int> {
        // Fails with IllegalArgumentException when no filter is registered for the class, when the
        // filter names nothing, or when it names an empty id.
        val info = serviceFilters[service]?.serviceCode(service)
        require(info != null && info.first.isNotEmpty()) { "no config id is registered for $service" }
        return info
    }

    /**
     * The first parser that supports the annotation makes the handler; the result is null when
     * none supports it.
     */
    fun <H> parameterHandler(method: Method, index: Int, type: Type, annotations: Array<Annotation>, annotation: Annotation): ParameterHandler<H>? =
        annotationParsers.firstOrNull { it.supports(annotation) }?.parse(ctrl, method, index, type, annotations, annotation)

    @Suppress("UNCHECKED_CAST")
    fun <T> newProxy(service: Class<T>): T {
        // Resolved when the proxy is made, so an unregistered service fails here rather than on
        // its first call.
        val configId = configInfo(service).first
        // Methods declared by Object (equals, hashCode, toString) run on this factory, not on the
        // proxy; every other method becomes a config query.
        return Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { proxy, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(this, *(args ?: emptyArray()))
            val handlers = method.genericParameterTypes.indices.map { i ->
                val annotations = method.parameterAnnotations[i]
                // A parameter gets the handler of its first annotation that yields one, or null
                // when none does; the list keeps one slot per parameter so handlers line up with
                // the arguments by index.
                annotations.firstNotNullOfOrNull { ctrl.parameterHandler<Any>(method, i, method.genericParameterTypes[i], annotations, it) }
            }
            // A method with no arguments passes an empty array.
            ctrl.callAdapter(method.genericReturnType, method.annotations)
                .adapt(configId, MethodParams(method.name, handlers.toTypedArray()), (args ?: emptyArray()) as Array<Any>)
        } as T
    }
}
