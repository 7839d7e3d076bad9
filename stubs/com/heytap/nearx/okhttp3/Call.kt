// Stand-in for the forked HTTP client com.heytap.nearx.okhttp3 (which can't be had): a call and its
// interceptor chain. The chain runs the app's interceptors, the retry and follow-up step (which asks
// the project's RetryHelper, as the fork does), the client's support interceptors, then the exchange. OkHttp (com.squareup.okhttp3) makes the exchange: hosts are
// looked up through HeyCenter (or the retry routes RetryHelper gives), and OkHttp's events are passed
// on as the fork's EventListener callbacks.
package com.heytap.nearx.okhttp3

import base.net.common.model.ExtRequestTag
import com.heytap.nearx.tap.ConnectionTracker
import com.heytap.okhttp.support.RetryHelper
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okio.BufferedSink
import okio.BufferedSource
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProtocolException
import java.net.Proxy
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class Call internal constructor(private val client: OkHttpClient, private val request: Request) {
    internal val listener = client.newListener()
    internal val tracker = ConnectionTracker()

    /** How the call's last lookup resolved its host (DnsType's value). */
    @Volatile
    var dnsType: Int? = null
        internal set

    fun request(): Request = request

    /**
     * Nothing stops a second execute() of the same Call here; OkHttp throws IllegalStateException
     * when a call is executed twice.
     */
    @Throws(IOException::class)
    fun execute(): Response {
        listener.callStart(this)
        val response = try {
            val steps = client.interceptors + RetryStep(client, this) + client.supportInterceptors + Exchange(client, this)
            Chain(steps, 0, request).proceed(request)
        } catch (e: IOException) {
            listener.callFailed(this, e)
            throw e
        }
        val body = response.body ?: return response.also { listener.callEnd(this) }
        val ended = AtomicBoolean()
        return response.newBuilder().body(object : ResponseBody() {
            override fun contentType() = body.contentType()
            override fun contentLength() = body.contentLength()
            override fun source() = body.source()
            override fun close() {
                body.close()
                if (ended.compareAndSet(false, true)) listener.callEnd(this@Call)
            }
        }).build()
    }

    private class Chain(private val steps: List<Interceptor>, private val index: Int, private val request: Request) : Interceptor.Chain {
        override fun request() = request

        override fun proceed(request: Request): Response = steps[index].intercept(Chain(steps, index + 1, request))
    }

    /** Retries and follow-ups, as RetryHelper decides; at most [MAX_ATTEMPTS] attempts a call. */
    private class RetryStep(private val client: OkHttpClient, private val call: Call) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            var attempts = 0
            var retriedOnFailure = false
            while (true) {
                // The first try counts as an attempt, and so does each retry after an IOException,
                // so a call stops after 20 requests in all (19 follow-ups). OkHttp counts only
                // follow-ups here and allows 20 of them.
                if (++attempts > MAX_ATTEMPTS) throw ProtocolException("Too many follow-up requests: $attempts")
                val response = try {
                    chain.proceed(request)
                } catch (e: IOException) {
                    RetryHelper.evictOnException(e, client, call.tracker)
                    if (RetryHelper.shouldRetryConnectError(client.heyCenter, chain, e)) continue
                    // Retry on failure: once a call.
                    if (!retriedOnFailure && RetryHelper.shouldRetryOnFailure(request, client)) {
                        retriedOnFailure = true
                        continue
                    }
                    throw e
                }
                RetryHelper.evictServerError(response, client, call.tracker.address)
                val followUp = RetryHelper.buildRetryRequest(client.heyCenter, call.tracker, call.tracker.route, response)
                    ?.also { it.tag(ExtRequestTag::class.java)?.setRetryCode(response.code) }
                    ?: redirect(request, response)
                    ?: return response
                response.close()
                request = followUp
            }
        }

        private fun redirect(request: Request, response: Response): Request? {
            if (response.code !in REDIRECTS) return null
            val url = response.header("Location")?.let { response.request().url.resolve(it) } ?: return null
            val follow = if (url.scheme() == response.request().url.scheme()) RetryHelper.followRedirects(request, client)
            else RetryHelper.followRedirectsAlt(request, client)
            if (!follow) return null
            // The new request keeps every header of the redirected one. OkHttp drops Authorization
            // when the redirect goes to another host, and drops the body headers when it switches
            // to GET.
            return response.request().newBuilder().url(url).apply {
                // A 307 or 308 keeps its method and body whatever the method is, and every other
                // redirect becomes a GET with no body, HEAD included. OkHttp 3 follows 307 and 308
                // only for GET and HEAD, and it keeps HEAD as HEAD.
                if (response.code != 307 && response.code != 308) method("GET", null)
            }.build()
        }
    }

    /** One exchange through OkHttp. */
    private class Exchange(private val client: OkHttpClient, private val call: Call) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val host = request.url.host()
            val tracker = call.tracker
            if (tracker.cleared) client.connectionPool().evictByHost(host)
            tracker.cleared = false
            val retryRoutes = RetryHelper.buildRetryRoutes(request, null, tracker.route)?.all
            tracker.address = Address(request.url)
            call.listener.newSteam(call)
            val dnsTypes = ConcurrentHashMap<String, Int>()
            ExchangeDns.current.set { hostname ->
                if (retryRoutes != null) {
                    call.dnsType = tracker.route?.dnsType
                    retryRoutes.map { it.socketAddress().address }
                } else {
                    val ips = client.heyCenter?.lookup(hostname, request.url.port(), request.url.toString())?.ipList
                    call.dnsType = ips?.firstOrNull()?.dnsType
                    ips?.flatMap { ip ->
                        (ip.inetAddressList ?: listOfNotNull(ip.inetAddress)).onEach { dnsTypes[it.hostAddress ?: ""] = ip.dnsType }
                    }?.ifEmpty { throw UnknownHostException(hostname) } ?: Dns.SYSTEM.lookup(hostname)
                }
            }
            val engine = client.engine.newBuilder().connectionPool(client.connectionPool().forHost(host))
                .eventListener(Events(call, request, dnsTypes)).build()
            val response = try {
                engine.newCall(toEngine(request)).execute()
            } finally {
                ExchangeDns.current.remove()
            }
            val body = response.body!!
            return Response.Builder().request(request).code(response.code).message(response.message).headers(response.headers)
                .body(object : ResponseBody() {
                    override fun contentType() = body.contentType()?.toString()
                    override fun contentLength() = body.contentLength()
                    override fun source() = body.source()
                }).build()
        }

        private fun toEngine(request: Request): okhttp3.Request {
            val body = request.body()?.let { body ->
                object : okhttp3.RequestBody() {
                    override fun contentType() = body.contentType()?.toMediaTypeOrNull()
                    override fun contentLength() = body.contentLength()
                    override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
                }
            }
            return okhttp3.Request.Builder().url(request.url.url).headers(request.headers()).method(request.method(), body).build()
        }
    }

    /**
     * The engine's one DNS (pooled connections are reused only for the same DNS): it looks up
     * through the exchange that runs on the calling thread.
     */
    internal object ExchangeDns : Dns {
        val current = ThreadLocal<(String) -> List<InetAddress>>()

        override fun lookup(hostname: String): List<InetAddress> = current.get()?.invoke(hostname) ?: Dns.SYSTEM.lookup(hostname)
    }

    /** Passes OkHttp's events of one exchange on to the call's listener. */
    private class Events(private val call: Call, private val request: Request, private val dnsTypes: Map<String, Int>) : okhttp3.EventListener() {
        private val listener = call.listener
        private var response: Response? = null

        private fun connection(connection: okhttp3.Connection): Connection {
            val route = connection.route()
            val address = route.socketAddress.address?.hostAddress
            return Connection(Route(Address(request.url), route.proxy, route.socketAddress, dnsTypes[address]), connection.protocol())
        }

        override fun dnsStart(call: okhttp3.Call, domainName: String) = listener.dnsStart(this.call, domainName)

        override fun dnsEnd(call: okhttp3.Call, domainName: String, inetAddressList: List<InetAddress>) =
            listener.dnsEnd(this.call, domainName, inetAddressList)

        override fun connectStart(call: okhttp3.Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) =
            listener.connectStart(this.call, inetSocketAddress, proxy)

        override fun secureConnectStart(call: okhttp3.Call) = listener.secureConnectStart(this.call)

        override fun secureConnectEnd(call: okhttp3.Call, handshake: Handshake?) = listener.secureConnectEnd(this.call, handshake)

        override fun connectEnd(call: okhttp3.Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
            listener.connectSocketEnd(this.call, inetSocketAddress, proxy)
            listener.connectEnd(this.call, inetSocketAddress, proxy, protocol)
        }

        override fun connectFailed(call: okhttp3.Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) =
            listener.connectFailed(this.call, inetSocketAddress, proxy, protocol, ioe)

        override fun connectionAcquired(call: okhttp3.Call, connection: okhttp3.Connection) {
            val acquired = connection(connection)
            this.call.tracker.route = acquired.route()
            listener.connectionAcquired(this.call, acquired)
        }

        override fun connectionReleased(call: okhttp3.Call, connection: okhttp3.Connection) =
            listener.connectionReleased(this.call, connection(connection))

        override fun requestHeadersStart(call: okhttp3.Call) = listener.requestHeadersStart(this.call)

        override fun requestHeadersEnd(call: okhttp3.Call, request: okhttp3.Request) = listener.requestHeadersEnd(this.call, this.request)

        override fun requestBodyStart(call: okhttp3.Call) = listener.requestBodyStart(this.call)

        override fun requestBodyEnd(call: okhttp3.Call, byteCount: Long) = listener.requestBodyEnd(this.call, byteCount)

        override fun responseHeadersStart(call: okhttp3.Call) {
            listener.requestEnd(this.call, false)
            listener.responseHeadersStart(this.call)
        }

        override fun responseHeadersEnd(call: okhttp3.Call, response: okhttp3.Response) {
            val headersOnly = Response.Builder().request(request).code(response.code).message(response.message).headers(response.headers).build()
            this.response = headersOnly
            listener.responseHeadersEnd(this.call, headersOnly)
        }

        override fun responseBodyStart(call: okhttp3.Call) = listener.responseBodyStart(this.call)

        override fun responseBodyEnd(call: okhttp3.Call, byteCount: Long) {
            listener.responseBodyEnd(this.call, byteCount)
            listener.responseEnd(this.call, false, response)
        }
    }

    private companion object {
        const val MAX_ATTEMPTS = 20
        val REDIRECTS = setOf(301, 302, 303, 307, 308)
    }
}
