/*
 * Drives a client whose IP-switching center sits behind a fake DNS, with configs pushed to a local
 * cloud config server and requests sent to a local API server. The fake lookup interceptor answers
 * every .test host with fixed IPs, so the order and filtering that lookup shows come only from the
 * pushed configs: a per-host ipv4 or ipv6 strategy and an IP weight. The shared center feeds its
 * logger messages into lines and its statistic events into segments, which the assertions read
 * afterwards. The first test keeps config init offline until both configs are on the server, then
 * forces one check and waits for both updates before any lookup.
 */
package app.httpdns.switcher

import android.content.Context
import android.net.ConnectivityManager
import apiserver.ApiServer
import app.trace.AppTraceConfig
import app.trace.AppTraceInterceptor
import app.trace.TraceSettings
import base.net.common.api.NetRequestHandler
import com.heytap.nearx.cloudconfig.CloudEnv
import com.heytap.nearx.cloudconfig.api.ConfigListener
import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.NetResponse
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.tap.AppTraceProvider
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import common.log.core.LogLevel
import common.log.core.Logger
import common.net.base.HttpEvent
import common.net.base.plugin.HttpCall
import configserver.CloudConfigServer
import httpdns.core.interceptor.LookupChain
import httpdns.core.interceptor.LookupInterceptor
import httpdns.core.model.DnsResponse
import okhttp3.httpdns.IpInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The IP switcher and the app trace as the client's config init attaches them, on the local config and API servers. */
@RunWith(RobolectricTestRunner::class)
class IpSwitcherTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Each message the center's logger builds ends up here; the concurrent list lets appends from
     * any thread be read on the test thread.
     */
    private val lines = CopyOnWriteArrayList<String>()
    /**
     * One map per recordCustomEvent call; each traced request is expected to add exactly one.
     */
    private val segments = CopyOnWriteArrayList<Map<String, String>>()
    private val callback = object : StatisticCallback {
        override fun recordCustomEvent(context: Context, type: Int, categoryId: String, eventId: String, map: Map<String, String>) {
            segments.add(map)
        }
    }
    /**
     * The center that both tests go through: its logger fills lines and its StatisticCallback
     * component is callback.
     */
    private val center = HeyCenter(context, Logger(LogLevel.LEVEL_DEBUG).apply { setBuilder { _, _, message, _ -> lines.add(message) } })
        .apply { regComponent(StatisticCallback::class.java, callback) }

    /** The DNS behind the switcher: a .test host has three IPs, d.test only an IPv4 one. */
    private val dns = object : LookupInterceptor {
        override fun intercept(chain: LookupChain.Chain): DnsResponse {
            val host = chain.request().address().host()
            if (!host.endsWith(".test")) return chain.proceed(chain.request())
            val ips = (if (host == "d.test") listOf("127.0.0.2") else listOf("127.0.0.2", "127.0.0.3", "::1")).map {
                val address = InetAddress.getByName(it)
                IpInfo(host = host, ip = it, inetAddress = address, inetAddressList = CopyOnWriteArrayList(listOf(address)))
            }
            // Code 100 is what a lookup shows when the switcher keeps IPs; the assertions below
            // expect 120 in the other cases.
            return DnsResponse.Builder(chain.request()).ipList(ips.toMutableList()).code(100).build()
        }
    }

    /**
     * Keeps the IPs in order, so assertions check ordering as well as content.
     */
    private fun lookup(host: String) = center.lookup(host).let { it.code to it.ipList.map { ip -> ip.ip } }

    @Test
    fun lookupsFollowTheHostsStrategyAndIpWeightsAndSampledRequestsAreTraced() {
        CloudConfigServer.start().use { server ->
            // Offline while config init builds the product's cloud config: the configs come with the check below.
            val manager = context.getSystemService(ConnectivityManager::class.java)!!
            // Keeps the shadow and the current network so connectivity can be restored once the
            // configs are on the server.
            val (connectivity, network) = shadowOf(manager) to manager.activeNetworkInfo
            connectivity.setActiveNetworkInfo(null)
            // Product p17 in the TEST env, with IPv6 config id "ipv6" and trace config id "trace",
            // the same ids the server serves below.
            val config = HeyConfig(context, "p17", CloudEnv.TEST, IPv6Config(true, "ipv6"), AppTraceConfig(true, 0, "trace"))
            val client = OkHttpClient.Builder().heyCenter(center).config(config, IpSwitcherCenter()).build()
            // Registered on the center the client was built with, so center.lookup passes through
            // the fake DNS.
            center.addLookupInterceptors(dns)
            // Blocks until config init finishes; with no network it fetches nothing, which leaves
            // the configs to the forced check below.
            client.configInit!!.get()
            val updated = LinkedBlockingQueue<String>()
            AppTraceProvider.get("p17", center.logger).cloudConfig!!.apply {
                stateListener().registerConfigListener(object : ConfigListener {
                    override fun onConfigUpdated(type: Int, configId: String, newVersion: Int, path: String) = updated.put(configId)
                })
                server.put(server.databaseConfig("ipv6", 1, listOf("data1", "data2", "data3", "data4"), listOf("a.test", "ipv4", "", ""),
                    listOf("b.test", "ipv6", "", ""), listOf("d.test", "ipv6", "", ""), listOf("", "", "127.0.0.3", "100")))
                // The trace config's single value 100 is what the API request below needs to be
                // traced.
                server.put(server.databaseConfig("trace", 1, listOf("data1"), listOf("100")))
                // Restored only now, so the forced check can reach the server.
                connectivity.setActiveNetworkInfo(network)
                assertTrue(checkUpdate(true))
            }
            val seen = mutableSetOf<String>()
            // Waits for update events from two distinct config ids; repeats are absorbed by the
            // set, and a 20 s poll that returns null fails at the !!.
            while (seen.size < 2) seen.add(updated.poll(20, TimeUnit.SECONDS)!!)

            // The weighted IP comes first; the host's strategy keeps its IPv4 or IPv6 IPs.
            assertEquals(100 to listOf("127.0.0.3", "127.0.0.2"), lookup("a.test"))
            // The ipv6 strategy keeps only ::1 from b.test's three IPs.
            assertEquals(100 to listOf("::1"), lookup("b.test"))
            // No strategy keeps all, a strategy that keeps none leaves none: both 120, and reported.
            assertEquals(120 to listOf("127.0.0.3", "127.0.0.2", "::1"), lookup("c.test"))
            // d.test resolves only to IPv4, so its ipv6 strategy leaves nothing.
            assertEquals(120 to emptyList<String>(), lookup("d.test"))
            // The reasons are read from the logger messages, each together with its host.
            assertTrue(lines.any { "strategy_unknown" in it && "c.test" in it } && lines.any { "strategy_missed" in it && "d.test" in it })
            // A failed connection takes the IP's weight.
            val failed = InetSocketAddress(InetAddress.getByAddress("a.test", byteArrayOf(127, 0, 0, 3)), 443)
            center.onEvent(HttpEvent.CONNECTION_FAILED, object : HttpCall {}, failed)
            assertEquals(100 to listOf("127.0.0.2", "127.0.0.3"), lookup("a.test"))

            ApiServer().use { api ->
                api.on("/t") { ApiServer.Answer(headers = mapOf("targetIp" to "127.0.0.1")) }
                val request = NetRequest.NetRequestBuilder().url("http://127.0.0.1:${api.port}/t").build()
                // Sent through the center's NetRequestHandler component, so the trace interceptor
                // sees it.
                assertEquals(200, center.getComponent(NetRequestHandler::class.java)!!.doRequest(request).code())
                val segment = segments.single()
                // The recorded traceId equals the header the server received, so the interceptor
                // sends the same id that it reports.
                assertEquals(listOf(api.requests.last().header("traceId"), "0", "127.0.0.1", "200"),
                    listOf("traceId", "level", "targetIp", "statusCode").map { segment[it] })
            }
        }
    }

    @Test
    fun unsampledRequestsPassUntouchedAndFailedOnesAreRecordedAndRethrown() {
        // Each interceptor's sampling ratio is fixed at ratio and it reports to the same callback
        // that fills segments.
        fun trace(ratio: Int) = AppTraceInterceptor(TraceSettings(context, { ratio }, callback, null))
        val request = NetRequest.NetRequestBuilder().url("http://h.test/x").build()
        // Ratio 0: the request goes through without a header or a segment.
        trace(0).intercept(request, "GET") { NetResponse(200, "", emptyMap(), null) }
        assertEquals(emptyMap<String, String>(), request.headers)
        assertTrue(segments.isEmpty())

        val error = IOException("refused")
        // The exact exception instance comes back out of intercept after being recorded.
        assertSame(error, assertThrows(IOException::class.java) { trace(100).intercept(request, "GET") { throw error } })
        val segment = segments.single()
        // With no response, statusCode is "error", the host comes from the URL and targetIp is
        // empty.
        assertEquals(listOf("error", error.toString(), "h.test", ""), listOf("statusCode", "errorMessage", "host", "targetIp").map { segment[it] })
        // A sampled request gets its traceId header even when the call fails.
        assertTrue(segment["endTime"]!!.toLong() >= segment["startTime"]!!.toLong() && request.headers.containsKey("traceId"))
    }
}
