// Stand-in for the forked HTTP client com.heytap.nearx.okhttp3 (which can't be had): the client, its
// builder and connection pool. As the fork does, a client given a HeyCenter loads the network SDK's
// parts: the header, network-status and speed-limit interceptors, StatEventListener (one a call,
// reporting to the center's event plugins and HttpStatHelper), HostConnectionEvictor, itself as the
// center's NetRequestHandler, and ConfigInitTask on the center's IO pool when given a HeyConfig (an
// IPv6 switcher that is a HeyPlugin is attached to the center first).
// The exchange is OkHttp's (com.squareup.okhttp3), see Call.kt.
package com.heytap.nearx.okhttp3

import app.httpdns.core.api.HeyPlugin
import base.net.common.api.NetRequestHandler
import base.net.ipv6.Ipv6Switcher
import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.NetResponse
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.tap.SpeedDispatcher
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.okhttp.support.ConfigInitTask
import com.heytap.okhttp.support.HeaderInterceptor
import com.heytap.okhttp.support.HostConnectionEvictor
import com.heytap.okhttp.support.NetworkStatusInterceptor
import com.heytap.okhttp.support.SpeedLimitInterceptor
import com.heytap.okhttp.support.StatEventListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future

class OkHttpClient private constructor(builder: Builder) {
    val heyCenter: HeyCenter? = builder.heyCenter
    val speedDispatcher = SpeedDispatcher(builder.bytesPerSecond)
    private val followRedirects = builder.followRedirects
    private val retryOnConnectionFailure = builder.retryOnConnectionFailure
    private val connectionPool = ConnectionPool()
    internal val interceptors = builder.interceptors.toList()
    internal val supportInterceptors = listOf(HeaderInterceptor(heyCenter), NetworkStatusInterceptor(heyCenter), SpeedLimitInterceptor(this))
    internal val engine = okhttp3.OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false).dns(Call.ExchangeDns).build()
    private val delegateListener = builder.eventListener

    // DnsListenerHub holds its listeners weakly: the client keeps its evictor.
    private val evictor = heyCenter?.let { HostConnectionEvictor(this) }

    init {
        heyCenter?.regComponent(NetRequestHandler::class.java, NetRequestHandler { execute(it) })
    }

    /** ConfigInitTask's run on the IO pool (null without a config), for callers that wait for the SDK's configs. */
    val configInit: Future<*>? = builder.config?.let { (config, switcher) ->
        (switcher as? HeyPlugin)?.attach(heyCenter!!)
        HeyCenter.getIOExcPool().submit(ConfigInitTask(config, heyCenter!!, switcher, heyCenter.logger))
    }

    internal fun newListener(): EventListener = heyCenter?.let {
        StatEventListener(delegateListener, it, it.getComponent(HttpStatHelper::class.java))
    } ?: delegateListener ?: EventListener()

    fun newCall(request: Request): Call = Call(this, request)

    fun connectionPool(): ConnectionPool = connectionPool

    fun enableSpeedLimit(): Boolean = speedDispatcher.bytesPerSecond > 0

    fun followRedirects(): Boolean = followRedirects

    fun retryOnConnectionFailure(): Boolean = retryOnConnectionFailure

    private fun execute(request: NetRequest): NetResponse {
        val call = newCall(Request.Builder().url(request.url()).apply { request.headers.forEach { (k, v) -> header(k, v) } }.build())
        return call.execute().use { response ->
            val headers = sortedMapOf<String, String>(String.CASE_INSENSITIVE_ORDER)
            response.headers().names().forEach { headers[it] = response.headers().values(it).joinToString(",") }
            NetResponse(response.code, response.message, headers, response.body?.bytes())
        }
    }

    class Builder {
        internal var heyCenter: HeyCenter? = null
        internal var config: Pair<HeyConfig, Ipv6Switcher>? = null
        internal var eventListener: EventListener? = null
        internal val interceptors = mutableListOf<Interceptor>()
        internal var bytesPerSecond = 0L
        internal var followRedirects = true
        internal var retryOnConnectionFailure = true

        fun heyCenter(center: HeyCenter) = apply { heyCenter = center }

        /** Init of the SDK's configs for [config]'s product (with a HeyCenter only). */
        fun config(config: HeyConfig, ipv6Switcher: Ipv6Switcher) = apply { this.config = config to ipv6Switcher }

        fun eventListener(listener: EventListener) = apply { eventListener = listener }

        fun addInterceptor(interceptor: Interceptor) = apply { interceptors.add(interceptor) }

        /** Limits request and response bodies to [bytesPerSecond]; 0 turns the limit off. */
        fun speedLimit(bytesPerSecond: Long) = apply { this.bytesPerSecond = bytesPerSecond }

        fun followRedirects(follow: Boolean) = apply { followRedirects = follow }

        fun retryOnConnectionFailure(retry: Boolean) = apply { retryOnConnectionFailure = retry }

        fun build() = OkHttpClient(this)
    }
}

/** Pooled connections, one OkHttp pool a host; an evicted host's connections are not used again. */
class ConnectionPool internal constructor() {
    private val pools = ConcurrentHashMap<String, okhttp3.ConnectionPool>()

    /**
     * Each host gets OkHttp's default pool, so up to five idle connections are kept for each host,
     * not five for the whole client.
     */
    internal fun forHost(host: String): okhttp3.ConnectionPool = pools.getOrPut(host) { okhttp3.ConnectionPool() }

    fun evictByHost(host: String) {
        pools.remove(host)?.evictAll()
    }

    fun evict(address: Address) = evictByHost(address.url().host())
}
