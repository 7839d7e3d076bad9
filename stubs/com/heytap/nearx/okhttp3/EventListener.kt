// Stand-in for the forked HTTP client com.heytap.nearx.okhttp3 (which can't be had): the event
// listener with the fork's callbacks (newSteam, requestEnd, responseEnd, connectSocketEnd beside
// OkHttp's), and the addresses, routes and connections the events carry. Handshakes and protocols
// are OkHttp's (com.squareup.okhttp3).
package com.heytap.nearx.okhttp3

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

typealias Handshake = okhttp3.Handshake
typealias Protocol = okhttp3.Protocol

/**
 * Addresses and routes compare by identity here, whereas OkHttp's compare by their fields.
 */
class Address internal constructor(private val url: HttpUrl) {
    fun url(): HttpUrl = url

    /** The network connections go over; this stand-in binds none. */
    val network: String get() = "default"
}

/** Where a connection goes; [dnsType] tells how its IP was looked up (DnsType's value), when known. */
class Route @JvmOverloads constructor(
    private val address: Address,
    private val proxy: Proxy,
    private val socketAddress: InetSocketAddress,
    val dnsType: Int? = null,
) {
    fun address(): Address = address

    fun proxy(): Proxy = proxy

    fun socketAddress(): InetSocketAddress = socketAddress
}

open class Connection(private val route: Route, private val protocol: Protocol?) {
    fun route(): Route = route

    fun protocol(): Protocol? = protocol
}

/** Told of each step of a call; every callback does nothing unless overridden. */
open class EventListener {
    open fun callStart(call: Call) {}
    open fun dnsStart(call: Call, domainName: String) {}
    open fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {}
    open fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {}
    open fun connectSocketEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {}
    open fun secureConnectStart(call: Call) {}
    open fun secureConnectEnd(call: Call, handshake: Handshake?) {}
    open fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {}
    open fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {}
    open fun connectionAcquired(call: Call, connection: Connection) {}
    open fun connectionReleased(call: Call, connection: Connection) {}
    open fun newSteam(call: Call) {}
    open fun requestHeadersStart(call: Call) {}
    open fun requestHeadersEnd(call: Call, request: Request) {}
    open fun requestBodyStart(call: Call) {}
    open fun requestBodyEnd(call: Call, byteCount: Long) {}
    open fun requestEnd(call: Call, isDuplex: Boolean) {}
    open fun responseHeadersStart(call: Call) {}
    open fun responseHeadersEnd(call: Call, response: Response) {}
    open fun responseBodyStart(call: Call) {}
    open fun responseBodyEnd(call: Call, byteCount: Long) {}
    open fun responseEnd(call: Call, isDuplex: Boolean, response: Response?) {}
    open fun callEnd(call: Call) {}
    open fun callFailed(call: Call, ioe: IOException) {}
}
