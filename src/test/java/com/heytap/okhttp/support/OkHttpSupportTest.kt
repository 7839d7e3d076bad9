/*
 * Runs the HTTP client with its support hooks against two local servers. The HTTP DNS server
 * resolves a.test and b.test to loopback addresses; the API server gives the answer each test sets
 * per path. One HeyCenter with device and statistics components is shared by the client, the DNS
 * manager and the cloud config. Headers, DNS records, failure counts, events and statistics
 * written by one part are therefore read back through the others. The DNS DAO instance is reset
 * before each test, and a single-thread executor runs the DNS manager's background work; drain()
 * waits for that work so assertions see its result. The last two tests start a cloud config server
 * and check what the client's cloud config setup requests and attaches.
 */
package com.heytap.okhttp.support

import android.content.Context
import apiserver.ApiServer
import apiserver.ApiServer.Answer
import app.dns.allnet.AllnetDnsConfig
import app.dns.common.model.DnsType
import app.trace.AppTraceConfig
import base.net.common.api.ErrorLogListener
import base.net.common.api.NetworkDetectListener
import base.net.common.model.ExtRequestTag
import base.net.common.model.SwitchState
import base.net.ipv6.Ipv6Switcher
import com.heytap.httpdns.serverHost.ServerApi
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.CloudEnv
import com.heytap.nearx.http.detector.NetworkDetectorManager
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.RequestBody
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.ResponseBody
import com.heytap.nearx.tap.AppTraceProvider
import com.heytap.nearx.tap.RetryConfig
import com.heytap.nearx.tap.RouteConfigProvider
import com.heytap.nearx.tap.SpeedLimitResponseBody
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import common.log.core.Logger
import common.net.base.HttpEvent
import common.net.base.plugin.EventPlugin
import common.net.base.plugin.HttpCall
import configserver.CloudConfigServer
import dnsserver.HttpDnsServer
import httpdns.core.api.DeviceComponent
import httpdns.dao.DnsListenerHub
import httpdns.dao.EnvVar
import httpdns.dao.HttpDnsConfig
import httpdns.dao.HttpDnsDao
import httpdns.dao.HttpDnsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The HTTP client's support classes, as the client loads them, against a local API server; a.test resolves by HTTP DNS. */
@RunWith(RobolectricTestRunner::class)
class OkHttpSupportTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Both hosts are in unit set set1. b.test has two loopback IPs, so a refused connect can move
     * on to a second address.
     */
    private val dnsServer = HttpDnsServer(mapOf("a.test" to HttpDnsServer.Entry("set1", listOf("127.0.0.1")),
        "b.test" to HttpDnsServer.Entry("set1", listOf("127.0.0.1", "127.0.0.2"))))
    private val api = ApiServer()
    /**
     * Given to the DNS manager as its executor; drain() depends on it having exactly one thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Each statistics event id with its fields, in the order the stat callback delivers them.
     */
    private val stats = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    private val statConfig = HttpStatConfig(true, object : StatisticCallback {
        override fun recordCustomEvent(context: Context, type: Int, categoryId: String, eventId: String, map: Map<String, String>) {
            stats.add(eventId to map)
        }
    })
    /**
     * The center the client and the DNS manager are built on; the stat helper reports through
     * statConfig into stats.
     */
    private val center = HeyCenter(context, Logger()).apply {
        regComponent(DeviceComponent::class.java, DeviceComponent(context))
        regComponent(HttpStatHelper::class.java, HttpStatHelper(Logger(), context, statConfig))
    }
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Logs only these four callbacks, so events shows whether a call reused a pooled connection
     * (no connectStart) or opened a new one.
     */
    private val client = OkHttpClient.Builder().heyCenter(center).eventListener(object : EventListener() {
        override fun callStart(call: Call) { events.add("callStart") }
        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) { events.add("connectStart") }
        override fun responseEnd(call: Call, isDuplex: Boolean, response: Response?) { events.add("responseEnd ${response?.code}") }
        override fun callEnd(call: Call) { events.add("callEnd") }
    }).build()
    private val switcherInits = mutableListOf<String>()
    /**
     * Records the product id of each init call, so the config init test can see it ran once, for
     * its product.
     */
    private val switcher = object : Ipv6Switcher {
        override fun init(cloudConfigCtrl: CloudConfigCtrl, heytapCenter: HeyCenter, productId: String) { switcherInits.add(productId) }
    }
    private lateinit var dao: HttpDnsDao
    private lateinit var manager: HttpDnsManager

    @Before
    fun start() {
        // Sets the DAO's static instance field to null by reflection, so getInstance builds a new
        // DAO for this test.
        HttpDnsDao::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        dao = HttpDnsDao.getInstance(context)
        manager = HttpDnsManager(center, EnvVar(), HttpDnsConfig(true, "cn", "app", "1.0"), AllnetDnsConfig(), dao,
            context.getSharedPreferences("httpdns", 0), null, executor)
        // Any work the manager queued while being constructed finishes before the test starts.
        drain()
    }

    @After
    fun stop() {
        // Connect results queue refreshes that queue more work on the executor: they run before it shuts down.
        drain()
        executor.shutdown()
        dnsServer.close()
        api.close()
    }

    /**
     * An empty task runs only after every earlier task on the single thread, and get() waits for
     * it. Three rounds also cover work queued by the tasks of the round before, up to two levels
     * deep.
     */
    private fun drain() = repeat(3) { executor.submit {}.get() }

    /**
     * Defaults to an opted-in tag; passing null leaves the request untagged, which keeps the
     * hooks' headers off, as the first test checks.
     */
    private fun request(path: String, tag: ExtRequestTag? = ExtRequestTag(true), port: Int = api.port) =
        Request.Builder().url("http://a.test:$port$path").apply { tag?.let { tag(ExtRequestTag::class.java, it) } }

    /**
     * Reading the body to its end consumes the response, so its connection can return to the pool
     * before the next call.
     */
    private fun call(path: String, tag: ExtRequestTag? = ExtRequestTag(true), edit: Request.Builder.() -> Unit = {}) =
        client.newCall(request(path, tag).apply(edit).build()).execute().also { it.body?.string() }

    private fun <T> offMain(task: () -> T): T = Executors.newSingleThreadExecutor().submit(task).get()

    /** Waits for the next update check the cloud config made through the client. */
    private fun awaitCheck(checks: LinkedBlockingQueue<String>) = assertNotNull(checks.poll(20, TimeUnit.SECONDS))

    /**
     * Queues the path of every finished call that ends in /checkUpdate, so awaitCheck only returns
     * once a check has completed through the client.
     */
    private fun checksThroughTheClient() = LinkedBlockingQueue<String>().also { checks ->
        center.registerEvent(object : EventPlugin {
            override fun onEvent(event: HttpEvent, call: HttpCall, vararg obj: Any) {
                val path = (call as CallEventContext).call.request().url.encodedPath()
                if (event == HttpEvent.CALL_END && path.endsWith("/checkUpdate")) checks.add(path)
            }
        })
    }

    @Test
    fun optedInRequestsCarryTheHooksHeadersAndResponsesReachTheirHooks() {
        // The manager keeps this TAP-GSLB answer for a.test and later sends it back as "1,0".
        api.on("/x") { Answer(headers = mapOf("TAP-GSLB" to "1,1")) }
        // No unit set is known before the first lookup: the empty TAP-SET takes the request's own out.
        call("/x") { header("TAP-SET", "app") }
        // Lets the lookup started by the first call finish, so the next call knows set1.
        drain()
        assertNull(api.requests.last().header("TAP-SET"))
        assertEquals(mapOf("TAP-GSLB" to "1,0"), manager.routeHeaderProvider.buildHeaders("a.test"))

        call("/x")
        val sent = api.requests.last()
        assertEquals(listOf("set1", "1,0"), listOf(sent.header("TAP-SET"), sent.header("TAP-GSLB")))
        // Route-Data matches what the manager builds for the host.
        assertEquals(manager.buildRequestHeaders("http://a.test/")["Route-Data"], sent.header("Route-Data"))
        call("/x", tag = null)
        // Untagged, the request carries none of the three headers.
        assertTrue(listOf("TAP-SET", "TAP-GSLB", "Route-Data").all { api.requests.last().header(it) == null })
    }

    @Test
    fun responseStatusIsReportedForTheConnectedIpAndLimitedBodiesPassWhole() {
        api.on("/x") { Answer() }
        api.on("/busy") { Answer(503) }
        // Compares only the IP records stored for the API server's port.
        fun failCounts() = dao.queryIpInfoList("a.test", DnsType.TYPE_HTTP, "default")!!.filter { it.port == api.port }.map { it.failCount }
        call("/x")
        assertEquals(listOf(0), failCounts())
        // A 503 counts as a failure for the connected IP; the count is written on the executor,
        // hence the drain.
        call("/busy")
        drain()
        assertEquals(listOf(1), failCounts())

        api.on("/echo") { Answer(body = it.body) }
        var body: ResponseBody? = null
        // The limit is 1 shl 20, which is 1048576. The interceptor captures the body the chain
        // returns, so its type can be checked.
        val limited = OkHttpClient.Builder().heyCenter(center).speedLimit(1L shl 20)
            .addInterceptor { chain -> chain.proceed(chain.request()).also { body = it.body } }.build()
        val text = "x".repeat(20000)
        // Posts straight to the IP, so no DNS lookup takes part; all 20000 characters arrive at
        // the server and echo back through the limited body.
        val response = limited.newCall(Request.Builder().url("http://127.0.0.1:${api.port}/echo").post(RequestBody.create(text.toByteArray(), "text/plain")).build()).execute()
        assertEquals(text, response.body!!.string())
        assertEquals(text, api.requests.last().body)
        assertTrue(body is SpeedLimitResponseBody)
    }

    @Test
    fun retryAnswersRedirectsAndConnectErrorsAreRetriedAsRetryHelperSays() {
        api.on("/x") { Answer() }
        api.on("/dns") { Answer(389) }
        // Unit-set requests for a.test before the 389 answer, compared afterwards to see the
        // refresh.
        val unitChecks = dnsServer.requests(ServerApi.DnUnitSet.path(), "a.test")
        // 389: the host's DNS is refreshed, and the request retried once only.
        assertEquals(389, call("/dns").code)
        assertEquals(2, api.requests.count { it.path == "/dns" })
        assertTrue(dnsServer.requests(ServerApi.DnUnitSet.path(), "a.test") > unitChecks)

        // The first try has no MAX-RETRY and gets 399 with an IP list; only the retry carries
        // MAX-RETRY, and it gets 200.
        api.on("/ip") { if (it.header("MAX-RETRY") == null) Answer(399, headers = mapOf("TAP-RETRY-IP" to "bad,127.0.0.1")) else Answer() }
        assertEquals(200, call("/ip").code)
        val retried = api.requests.last()
        assertEquals(listOf("127.0.0.1", "TRUE", "127.0.0.1"), listOf("TAP-RETRY-IP", "MAX-RETRY", "Last-Ip").map { retried.header(it) })

        api.on("/moved") { Answer(302, headers = mapOf("Location" to "/x")) }
        // Redirects are followed by default; a tag with followRedirects FALSE returns the 302
        // itself.
        assertEquals(200, call("/moved").code)
        assertEquals(302, call("/moved", ExtRequestTag(true, followRedirects = SwitchState.FALSE)).code)

        // Connect errors: retried once an IP of the host; each refused IP is marked failed, so each is tried once.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val request = Request.Builder().url("http://b.test:$closed/x").tag(ExtRequestTag::class.java, ExtRequestTag(true)).build()
        events.clear()
        assertThrows(IOException::class.java) { client.newCall(request).execute() }
        drain()
        // getRetryTime gives 2 for the request, the same as the number of connect attempts counted
        // next.
        assertEquals(2, RequestExtFunc.getRetryTime(request))
        assertEquals(2, events.count { it == "connectStart" })
        assertEquals(mapOf("127.0.0.1" to 1, "127.0.0.2" to 1),
            dao.queryIpInfoList("b.test", DnsType.TYPE_HTTP, "default")!!.filter { it.port == closed }.associate { it.ip to it.failCount })
        // Without a tag, retry on failure follows the client's setting (on): the refused connect is tried once more.
        events.clear()
        assertThrows(IOException::class.java) { client.newCall(Request.Builder().url("http://127.0.0.1:$closed/x").build()).execute() }
        assertEquals(2, events.count { it == "connectStart" })
    }

    @Test
    fun eventsReachTheDelegateAndPluginsAndTheCallStatIsRecorded() {
        val plugin = CopyOnWriteArrayList<HttpEvent>()
        center.registerEvent(object : EventPlugin {
            override fun onEvent(event: HttpEvent, call: HttpCall, vararg obj: Any) { plugin.add(event) }
        })
        api.on("/x") { Answer(body = "ok") }
        call("/x")
        // The delegate hears only the four callbacks it overrides, in call order.
        assertEquals(listOf("callStart", "connectStart", "responseEnd 200", "callEnd"), events)
        // The plugin sees every stage of one call on a new connection, from CALL_START to
        // CALL_END.
        assertEquals(listOf("CALL_START", "DNS_START", "DNS_END", "CONNECTION_START", "CONNECTION_END", "CONNECTION_ACQUIRED",
            "REQUEST_HEADER_START", "REQUEST_HEADER_END", "RESPONSE_HEADER_START", "RESPONSE_HEADER_END", "RESPONSE_BODY_START",
            "RESPONSE_BODY_END", "CONNECTION_RELEASED", "CALL_END"), plugin.map { it.name })
        // Exactly one http_call stat for one successful call.
        val (event, stat) = stats.single()
        assertEquals("http_call", event)
        assertEquals(listOf("a.test", "/x", "127.0.0.1", "1", "200", "true"), listOf("host", "path", "targetIp", "dnsType", "statusCode", "success").map { stat[it] })
        // Each phase time is a comma-separated list that holds a single value here.
        assertTrue(listOf("dnsTimes", "connectTimes", "requestTimes", "responseHeaderTimes").all { stat[it]!!.split(",").size == 1 })
        // A call failing after its headers were recorded reports only the failed body: its times stay recorded once.
        val failing = OkHttpClient.Builder().heyCenter(center).addInterceptor { chain -> chain.proceed(chain.request()).close(); throw IOException("body") }.build()
        assertThrows(IOException::class.java) { failing.newCall(request("/x").build()).execute() }
        assertEquals(listOf(1, 1), stats.last().second.let { failed -> listOf("dnsTimes", "requestTimes").map { failed[it]!!.split(",").size } })
    }

    @Test
    fun ipChangesEvictConnectionsAndConfigVersionsReachTheCloudConfig() {
        api.on("/x") { Answer() }
        // The first lookup fetched the host's IPs, which evicted its connections.
        repeat(2) { call("/x") }
        drain()
        events.clear()
        call("/x")
        // An update listing the address a.test already resolved to still evicts its pooled
        // connections.
        DnsListenerHub.onHostIpsUpdated("a.test", listOf("127.0.0.1"))
        call("/x")
        // The second call took the pooled connection, the third a new one.
        assertEquals(listOf("callStart", "responseEnd 200", "callEnd", "callStart", "connectStart"), events.take(5))

        // The config server runs only for this block; use closes it.
        CloudConfigServer.start().use { server ->
            val errors = mutableListOf<String>()
            center.regComponent(ErrorLogListener::class.java, object : ErrorLogListener {
                override fun onError(msg: String, throwable: Throwable) { errors.add(msg) }
            })
            val checks = checksThroughTheClient()
            // Setup runs off the main thread and must return a cloud config; its first update
            // check goes through this client, and awaitCheck waits for it.
            val cloud = offMain { OkHttpInitializer.initCloudConfig(center, HeyConfig(context, "p16v", CloudEnv.TEST, statConfig = statConfig))!! }
            awaitCheck(checks)
            api.on("/v") { Answer(headers = mapOf("TAP-APP-CONF-VER" to "p16v:5")) }
            val response = call("/v") { header("TAP-APP-CONF-VER", "app:3") }
            // The request's own "app:3" is kept, and the product's version, 0 before any answer,
            // is appended.
            assertEquals("app:3,p16v:0", api.requests.last().header("TAP-APP-CONF-VER"))
            // On an opted-in call, the answer's config version header does not reach the caller.
            assertNull(response.header("TAP-APP-CONF-VER"))
            // The newer version reached the cloud config, which checked at start and waits 90 s before a gateway check.
            assertTrue(ShadowLog.getLogs().any { it.tag.contains("p16v") && it.msg.contains("[Gateway version checker]") })
            // Only the start-up check reached the config server, so the answer's version 5 did not
            // trigger a second request yet.
            assertEquals(1, server.requests.size)
            // A later request that did not opt in gets the answer's config version as it came.
            assertEquals("p16v:5", call("/v", tag = null).header("TAP-APP-CONF-VER"))

            cloud.handleException("boom", IOException())
            cloud.recordCustomEvent(context, "cat", "ev", emptyMap())
            // The cloud config's errors go to the center's ErrorLogListener, and its custom events
            // go to the stat callback.
            assertEquals(listOf("boom"), errors)
            assertTrue(stats.any { it.first == "ev" } && cloud.isNetworkAvailable())
        }
    }

    @Test
    fun configInitBuildsTheProductsCloudConfigAndAttachesWhatItsFlagsSay() {
        CloudConfigServer.start().use { server ->
            val listener = object : NetworkDetectListener {}
            // IPv6 and trace are enabled with config codes "ipv6" and "trace", and network
            // detection is on with a listener.
            val config = HeyConfig(context, "p16i", CloudEnv.TEST, IPv6Config(true, "ipv6"), AppTraceConfig(true, 0, "trace"),
                enableNetDetect = true, detectListener = listener)
            val checks = checksThroughTheClient()
            offMain { ConfigInitTask(config, center, switcher, Logger()).run() }
            awaitCheck(checks)
            assertEquals(listOf("p16i"), switcherInits)
            // The single start-up request asks for both flag configs plus the retry and route
            // configs.
            assertEquals(setOf("ipv6", "trace", OkHttpInitializer.retryConfigCode(), OkHttpInitializer.routeConfigCode()),
                server.requests.single().configRequests.map { it.configId }.toSet())
            assertNotNull(AppTraceProvider.get("p16i", Logger()).cloudConfig)
            assertSame(listener, center.getComponent(NetworkDetectListener::class.java))
            assertEquals("p16i", center.getComponent(NetworkDetectorManager::class.java)!!.productId)
            // RetryConfig is attached but holds no retry count for a.test.
            assertNull(center.getComponent(RetryConfig::class.java)!!.retryTimes("a.test"))
            assertNotNull(center.getComponent(RouteConfigProvider::class.java))
        }
        // Without a product id nothing is built or attached.
        val bare = HeyCenter(context, Logger())
        ConfigInitTask(HeyConfig(context, enableNetDetect = true), bare, switcher, Logger()).run()
        assertNull(bare.getComponent(RetryConfig::class.java))
        assertNull(bare.getComponent(NetworkDetectorManager::class.java))
    }
}
