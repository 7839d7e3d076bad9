package com.heytap.nearx.taphttp.core

import android.content.Context
import app.dns.common.model.DnsType
import app.dns.common.service.UrlParser
import com.heytap.httpdns.dnsList.DnsIndex
import common.log.core.Logger
import common.net.base.HttpEvent
import common.net.base.plugin.EventPlugin
import common.net.base.plugin.HttpCall
import httpdns.core.api.IpVerifyService
import httpdns.core.api.RequestHeaderHandler
import httpdns.core.api.ResponseHeaderInterceptor
import httpdns.core.interceptor.LookupChain
import httpdns.core.interceptor.LookupInterceptor
import httpdns.core.model.DnsRequest
import httpdns.core.model.DnsResponse
import okhttp3.httpdns.IpInfo
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The center the network parts register with: components by class, lookup interceptors (a lookup
 * runs through them in the order added, then through the system's DNS), request and response
 * header hooks and event plugins. Services and the IO pool are shared by every center.
 */
class HeyCenter(val context: Context, val logger: Logger) : EventPlugin {

    private val components = ConcurrentHashMap<Class<*>, Any>()
    /**
     * Copy-on-write lists: an add made during a lookup or event dispatch does not disturb an
     * iteration already under way.
     */
    private val lookupInterceptors = CopyOnWriteArrayList<LookupInterceptor>()
    private val eventPlugins = CopyOnWriteArrayList<EventPlugin>()
    val reqHeaderInterceptors = CopyOnWriteArrayList<RequestHeaderHandler>()
    val rspHeaderInterceptors = CopyOnWriteArrayList<ResponseHeaderInterceptor>()

    fun <T : Any> regComponent(clazz: Class<T>, component: T) {
        // A second registration for the same class replaces the first.
        components[clazz] = component
    }

    /**
     * Keyed by the exact class: a component registered under one class is not found under its
     * supertype. Null when none is registered.
     */
    fun <T> getComponent(clazz: Class<T>): T? = clazz.cast(components[clazz])

    fun addLookupInterceptors(interceptor: LookupInterceptor) {
        lookupInterceptors.add(interceptor)
    }

    fun addRequestHeaderHandle(handler: RequestHeaderHandler) {
        reqHeaderInterceptors.add(handler)
    }

    fun addResponseHeaderInterceptors(interceptor: ResponseHeaderInterceptor) {
        rspHeaderInterceptors.add(interceptor)
    }

    fun registerEvent(plugin: EventPlugin) {
        eventPlugins.add(plugin)
    }

    /** Hands the event to every registered plugin. */
    override fun onEvent(event: HttpEvent, call: HttpCall, vararg obj: Any) {
        // Plugins hear the event in the order registered; one that throws stops those after it.
        eventPlugins.forEach { it.onEvent(event, call, *obj) }
    }

    /**
     * Looks [host] up for a request to [url] through the lookup interceptors; what none of them
     * answers is resolved by the system's DNS.
     */
    @Throws(UnknownHostException::class)
    fun lookup(host: String, port: Int? = null, url: String = host, forceUpdate: Boolean = false): DnsResponse {
        val request = DnsRequest(DnsIndex(host, port), url, forceUpdate)
        // The system DNS is the last link, so a lookup no interceptor answers still resolves. The
        // list built here ignores interceptors added during the lookup.
        return LookupChain(lookupInterceptors + SystemDns, 0, request).proceed(request)
    }

    private object SystemDns : LookupInterceptor {
        override fun intercept(chain: LookupChain.Chain): DnsResponse {
            val request = chain.request()
            val host = request.address().host()
            // getAllByName throws UnknownHostException for a host it cannot resolve, and lookup
            // passes it on to its caller.
            val ips = InetAddress.getAllByName(host).map {
                // An address without a text form gets an empty ip; a request without a port gets
                // port 0.
                IpInfo(host = host, dnsType = DnsType.TYPE_LOCAL.value, ip = it.hostAddress ?: "", port = request.address().port() ?: 0,
                    inetAddress = it, inetAddressList = CopyOnWriteArrayList(listOf(it)))
            }
            return DnsResponse.Builder(request).ipList(ips.toMutableList()).code(100).build()
        }
    }

    companion object {
        /**
         * Built once per process, so every center gets the same instances.
         */
        private val services: Map<Class<*>, Any> = mapOf(
            IpVerifyService::class.java to IpVerifyService(),
            UrlParser::class.java to UrlParser(),
        )

        private val ioPool: ExecutorService by lazy {
            // Created on first use. Daemon threads never keep the process alive; the cached pool
            // reuses idle threads and adds one whenever all are busy.
            Executors.newCachedThreadPool { Thread(it, "HeyCenter-IO").apply { isDaemon = true } }
        }

        fun <T> getService(clazz: Class<T>): T? = clazz.cast(services[clazz])

        fun getIOExcPool(): ExecutorService = ioPool
    }
}
