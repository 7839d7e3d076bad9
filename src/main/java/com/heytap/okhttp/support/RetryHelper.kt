/*
 * Decides how the OkHttp chain retries, redirects and drops connections. buildRetryRequest turns a
 * 389 or 399 response into a follow-up request; for 399 it writes a TAP-RETRY-IP header that
 * buildRetryRoutes later reads to point the next connection at that IP. Counters held in the
 * request's ExtRequestTag limit each of these retries to one per request. The other helpers evict
 * pooled connections after server errors or IO failures, and resolve per-request switches for
 * redirects and retry, falling back to the client's settings when the tag leaves them as NONE.
 */
package com.heytap.okhttp.support

import httpdns.core.api.DnsEventSink
import base.net.common.model.ExtRequestTag
import base.net.common.model.SwitchState
import net.httpdns.core.util.IpUtils
import net.httpdns.core.util.Picker
import net.httpdns.core.util.StringUtils
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc
import com.heytap.nearx.okhttp.extension.util.RequestTagUtil
import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.tap.ConnectionTracker
import com.heytap.nearx.tap.RetryConfig
import com.heytap.nearx.tap.RouteConnectException
import com.heytap.nearx.tap.RouteSelector
import com.heytap.nearx.taphttp.core.HeyCenter
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException

/**
 * 重试辅助工具
 */
class RetryHelper {

    companion object {

        // 重试的逻辑
        @JvmStatic
        fun buildRetryRequest(
            center: HeyCenter?,
            tracker: ConnectionTracker?,
            route: Route?,
            response: Response
        ): Request? {
            val logger = center?.logger
            val request = response.request()
            val dnsSink = center?.getComponent(DnsEventSink::class.java)

            // Only 389 and 399 produce a retry request; every other code falls through to null.
            when (response.code()) {
                // 389 marks the host for retry in the DNS sink and returns the same request; the
                // tracked connection is cleared first so the retry does not reuse it.
                389 -> {
                    dnsSink?.let {
                        val host = request.url().host()
                        it.markRetryHost(host)
                    }
                    // 获取retry信息
                    val retry = request.tag(ExtRequestTag::class.java)
                    // The DNS retry counter allows one retry: a count of 0 is set to 1 and the
                    // request is retried, while a positive count returns null. With no tag or no
                    // counter, no limit is applied here.
                    retry?.dnsRetryCounter()?.also { retryTime ->
                        if (StringUtils.orZero(retryTime.count()) > 0) {
                            logger?.warn("RetryStub", "389 retry just only once")
                            return null
                        } else {
                            retryTime.setCount(1)
                        }
                    }
                    tracker?.clearConnection()
                    logger?.debug("RetryStub", "${response.code()} code clear the connection")
                    return request
                }
                399 -> { // 遍历出一个有效的IP
                    val ip = pickRetryIp(response.header("TAP-RETRY-IP"))
                    val requestBuilder = request.newBuilder()
                    if (!ip.isNullOrEmpty()) {
                        // Last-Ip carries the address the failed attempt connected to, and is
                        // added only when a retry IP was picked and the route has a resolved
                        // address.
                        if (route != null &&
                                route.socketAddress()?.address != null &&
                                route?.socketAddress()?.address!!.hostAddress != null
                        ) {
                            val lastIp = route?.socketAddress()?.address!!.hostAddress
                            requestBuilder.header("Last-Ip", lastIp)
                        }
                        requestBuilder.header("TAP-RETRY-IP", ip)
                    }
                    // MAX-RETRY is set even when no retry IP was picked, so the new request can
                    // carry only this flag.
                    requestBuilder.header("MAX-RETRY", "TRUE")
                    tracker?.clearConnection()
                    logger?.debug("RetryStub", "${response.code()} code clear the connection")
                    return requestBuilder.build()
                }
            }
            return null
        }

        /**
         * Returns null for a null or empty header, or when no entry passes the IP check; split
         * leaves any spaces around entries in place.
         */
        private fun pickRetryIp(ipList: String?): String? =
            ipList
                ?.takeIf { it.isNotEmpty() }
                ?.split(",")
                ?.filter { IpUtils.isIpAddress(it) && it.trim().isNotEmpty() }
                ?.toList()
                ?.takeIf { it.isNotEmpty() }
                ?.let { Picker.random.pick(it) }

        // 构造399 hit 之后重试的其他路由
        @Throws(InterruptedIOException::class, UnknownHostException::class)
        fun buildRetryRoutes(
            request: Request,
            routeSelection: RouteSelector.Selection?,
            route: Route?
        ): RouteSelector.Selection? {
            // 构造399 hit 之后重试的其他路由
            val retry = request.tag(ExtRequestTag::class.java)
            // Only requests whose tag carries retry code 399 get replacement routes; every other
            // request returns null so normal route selection continues.
            val status = retry?.retryCode()
            if (status != 399) {
                return null
            }
            // Reads the single IP that buildRetryRequest placed in the request header.
            val ips = request.header("TAP-RETRY-IP")
            // One IP retry per request: a counter already above 0 throws InterruptedIOException,
            // otherwise it is set to 1.
            request.tag(ExtRequestTag::class.java)?.ipRetryCounter()?.also {
                if (it.count() > 0) {
                    throw InterruptedIOException("399 cant't retry more than once")
                } else {
                    it.setCount(1)
                }
            }
            // Only the first entry of the header is used, and only if it is an IP. Every route of
            // the current selection, or the single given route when there is no selection, is
            // rebuilt to point at that IP; a null or empty result gives null instead of a
            // Selection.
            return ips
                ?.split(",".toRegex())
                ?.takeIf { it.isNotEmpty() }
                ?.first()
                ?.takeIf { IpUtils.isIpAddress(it) }
                ?.let { ip ->
                    routeSelection?.all?.map {
                        resolveRouteAddress(it, ip)
                    } ?: route?.let {
                        listOf(
                            resolveRouteAddress(it, ip)
                        )
                    }
                }
                .takeIf { !it.isNullOrEmpty() }
                ?.let { routes -> RouteSelector.Selection(routes) }
        }

        @Throws(UnknownHostException::class)
        private fun resolveRouteAddress(
            route: Route,
            ip: String
        ): Route = with(route) {
            val domain = address().url().host()
            if (proxy().type() != Proxy.Type.DIRECT) return@with this
            val inetAddr = when {
                IpUtils.isIpv4(ip) -> InetAddress.getByAddress(domain, IpUtils.toBytes(ip))
                IpUtils.isIpv6(ip) -> InetAddress.getByName(ip)
                else -> null
            }
            Route(address(), proxy(), InetSocketAddress(inetAddr, socketAddress().port))
        }

        @JvmStatic
        fun evictServerError(response: Response?, client: OkHttpClient, address: Address?) {
            // Any response with code 500 or above evicts the pooled connections for the address; a
            // null response, a lower code or a null address leaves the pool alone.
            if (response != null && response.code >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                address?.let { client.connectionPool().evict(it) }
            }
        }

        @JvmStatic
        fun evictOnException(exception: Exception, client: OkHttpClient, tracker: ConnectionTracker?) {
            // An IOException or a RouteConnectException evicts the tracker's address from the
            // pool; any other exception, or a null tracker or address, does nothing.
            if (exception is RouteConnectException || exception is IOException) {
                tracker?.let {
                    it.address?.let { address -> client.connectionPool().evict(address) }
                }
            }
        }

        @JvmStatic
        fun followRedirects(request: Request, client: OkHttpClient): Boolean {
            // A. get from custom config
            // B. get from client
            val tag = request.tag(ExtRequestTag::class.java)
            // The tag's followRedirectsFlag overrides the client: TRUE or FALSE decide directly,
            // while NONE or a missing tag defers to client.followRedirects().
            if (tag != null && tag.followRedirectsFlag() != SwitchState.NONE) {
                return tag.followRedirectsFlag() == SwitchState.TRUE
            } else {
                return client.followRedirects()
            }
        }

        //开启自定义的重试
        @JvmStatic
        fun shouldRetryConnectError(
            center: HeyCenter?,
            chain: Interceptor.Chain,
            exception: IOException
        ): Boolean =
            (exception.message.takeIf { it != null && it.contains("connect") } != null ||
                    exception is UnknownHostException
                    )
                    .takeIf { it }
                    ?.let {
                        // Reached only for an UnknownHostException or an exception whose message
                        // contains "connect"; every other exception returns false.
                        val logger = center?.logger
                        val oldRequest = chain.request()
                        val retryTimes = RequestExtFunc.getRetryTime(oldRequest)
                        val retryNum = center?.getComponent(DnsEventSink::class.java)?.let {
                            it.maxRetryTimes(oldRequest.url.host())
                        }
                        val confRetryNum = center?.getComponent(RetryConfig::class.java)?.let {
                            it.retryTimes(oldRequest.url.host())
                        }
                        // The limit is the larger of the DNS sink's and the retry config's counts
                        // for the host, or whichever one exists, else 0; e.g. sink 2 and config 3
                        // allow 3 retries.
                        val maxRetryTime = if (retryNum != null && confRetryNum != null) {
                            Math.max(retryNum, confRetryNum)
                        } else retryNum ?: confRetryNum ?: 0

                        // With 1 retry done and a limit of 3, the stored count becomes 2, the
                        // retry status is set on the request and true is returned; once the count
                        // reaches 3 it returns false.
                        if (retryTimes < maxRetryTime) {
                            with(retryTimes + 1) {
                                RequestExtFunc.setRetryTime(oldRequest, this)
                                logger?.debug(
                                        "RetryStub Custom",
                                        "enterRetry start ,number ${this} of retry times , url is ${oldRequest.url}"
                                )
                            }
                            RequestExtFunc.setRetryStatus(oldRequest)
                            true
                        } else false
                    } ?: false

        @JvmStatic
        fun followRedirectsAlt(request: Request, client: OkHttpClient): Boolean {
            // A. get from custom config
            // B. get from client
            val tag = request.tag(ExtRequestTag::class.java)
            // Same rule as followRedirects but driven by followRedirectsAltFlag; without an
            // override it still falls back to client.followRedirects().
            if (tag != null && tag.followRedirectsAltFlag() != SwitchState.NONE) {
                return tag.followRedirectsAltFlag() == SwitchState.TRUE
            } else {
                return client.followRedirects()
            }
        }

        @JvmStatic
        fun shouldRetryOnFailure(request: Request, client: OkHttpClient): Boolean {
            val retryEnable =
                RequestTagUtil.getExtTag(request)
                        ?.retryOnFailureFlag()

            // A missing tag, like NONE, falls back to the client setting.
            if (retryEnable != null && retryEnable != SwitchState.NONE) {
                // A TRUE or FALSE retryOnFailureFlag in the tag decides directly; otherwise
                // client.retryOnConnectionFailure() is used.
                return retryEnable == SwitchState.TRUE
            } else {
                return client.retryOnConnectionFailure()
            }
        }
    }
}
