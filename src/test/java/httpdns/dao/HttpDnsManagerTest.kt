/*
 * Robolectric tests that drive HttpDnsManager through the HeyCenter it is built with. Lookups
 * resolve against a local HttpDnsServer, and the tests check lookups, caching, refreshes of stale
 * or failed IPs, white-list answers and the GSLB request and response headers. Before each test
 * the HttpDnsDao singleton is reset and a new manager is built on a single-thread executor;
 * drain() waits for the work queued there. Counts of server requests show when a host or the white
 * list was fetched. After each test the executor is shut down and the server closed.
 */
package httpdns.dao

import android.os.Build
import android.util.Base64
import app.dns.allnet.AllnetDnsConfig
import app.dns.common.model.DnsType
import com.heytap.httpdns.serverHost.ServerApi
import com.heytap.nearx.taphttp.core.HeyCenter
import common.log.core.Logger
import dnsserver.HttpDnsServer
import httpdns.core.api.DeviceComponent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class HttpDnsManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Both hosts are in unit set set1; v6.test lists an IPv6 address ahead of two IPv4 ones, for
     * the check that resolving goes on past it.
     */
    private val server = HttpDnsServer(mapOf("a.test" to HttpDnsServer.Entry("set1", listOf("127.0.0.5", "127.0.0.6")),
        "v6.test" to HttpDnsServer.Entry("set1", listOf("::1", "127.0.0.7", "127.0.0.8"))))
    /**
     * One thread runs all the manager's background work in order, which is what lets drain() wait
     * for it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val prefs = context.getSharedPreferences("httpdns", 0)
    private val center = HeyCenter(context, Logger()).apply { regComponent(DeviceComponent::class.java, DeviceComponent(context)) }
    /**
     * A getter, so each read gives the number of unit-set requests for a.test that the server has
     * had so far.
     */
    private val unitRequests get() = server.requests(ServerApi.DnUnitSet.path(), "a.test")
    private lateinit var dao: HttpDnsDao
    private lateinit var manager: HttpDnsManager

    @Before
    fun start() {
        // Clears the static instance field so getInstance builds a new DAO instead of reusing the
        // one from an earlier test.
        HttpDnsDao::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        dao = HttpDnsDao.getInstance(context)
        // Region cn, version 1.0 and app name app come back in the Route-Data header, and
        // localhost is the config's white-listed host; the test edits prefs and drains executor.
        manager = HttpDnsManager(center, EnvVar(), HttpDnsConfig(true, "cn", "app", "1.0", listOf("localhost")),
            AllnetDnsConfig(), dao, prefs, null, executor)
        // Lets the work queued at construction finish; sinkAnswersForWhiteListUnitSetsAndRefreshes
        // counts on the one white-list request it makes.
        drain()
    }

    @After
    fun stop() {
        executor.shutdown()
        server.close()
    }

    /** Waits for the queued work and the work it queues in turn. */
    private fun drain() = repeat(3) { executor.submit {}.get() }

    /**
     * Maps each IP to its fail count, from a.test's stored HTTP rows on port 443 under the default
     * key; !! fails the test if nothing is stored.
     */
    private fun storedFailCounts() =
        dao.queryIpInfoList("a.test", DnsType.TYPE_HTTP, "default")!!.filter { it.port == 443 }.associate { it.ip to it.failCount }

    @Test
    fun whiteListedHostIsResolvedByHttpDnsCachedAndRefreshedWhenStale() {
        val first = center.lookup("a.test", 443, "https://a.test/x")
        // 100 is the code this test expects for an answer from HTTP DNS.
        assertEquals(100, first.code)
        assertEquals(setOf("127.0.0.5", "127.0.0.6"), first.ipList.map { it.ip }.toSet())
        assertTrue(first.ipList.all { it.inetAddress?.hostAddress == it.ip && it.port == 443 && it.dnsType == DnsType.TYPE_HTTP.value })
        assertEquals("set1", dao.queryDomainUnitList("a.test").single().dnUnitSet)
        assertEquals(setOf("127.0.0.5", "127.0.0.6"), storedFailCounts().keys)
        // An IPv6 entry does not end the resolving of the entries after it.
        assertEquals(setOf("::1", "127.0.0.7", "127.0.0.8"), center.lookup("v6.test", 443).ipList.map { it.ip }.toSet())

        center.lookup("a.test", 443)
        // The second lookup is served from the cache, so there is still one request.
        assertEquals(1, unitRequests)

        // Every match expired: the stale IPs come back and the host is fetched again in the background.
        manager.combineLogic!!.getCachedAddressInfo("a.test")!!.ipList.forEach { it.expire = 0 }
        // Both expired IPs still come back; the refresh is only queued, so it is counted after
        // drain().
        assertEquals(2, center.lookup("a.test", 443).ipList.size)
        drain()
        assertEquals(2, unitRequests)
        assertFalse(center.lookup("a.test", 443).ipList.any { it.isExpire })
    }

    @Test
    fun hostsHttpDnsCannotAnswerGoOnToTheSystemDns() {
        // Outside the white list, and white-listed but unknown to the server.
        for (host in listOf("127.0.0.9", "localhost")) {
            val response = center.lookup(host)
            assertEquals(DnsType.TYPE_LOCAL.value, response.ipList.first().dnsType)
            assertTrue(response.ipList.first().inetAddress!!.isLoopbackAddress)
        }
        // The server was asked about localhost once before the lookup fell back to the system DNS.
        assertEquals(1, server.requests(ServerApi.DnUnitSet.path(), "localhost"))
    }

    @Test
    fun connectResultsMarkIpsAndRefreshTheHostWhenNoneIsUsable() {
        center.lookup("a.test", 443)
        manager.onConnectResult("a.test", 443, "127.0.0.5", false, "refused")
        drain()
        // One failure counts against .5 alone; .6 is still usable, so no refresh is made.
        assertEquals(mapOf("127.0.0.5" to 1, "127.0.0.6" to 0), storedFailCounts())
        assertEquals(1, unitRequests)

        manager.onConnectResult("a.test", 443, "127.0.0.6", false, "refused")
        drain()
        // With both IPs failed, none is usable and the host is fetched again.
        assertEquals(2, unitRequests)
        manager.onConnectResult("a.test", 443, "127.0.0.5", true, "")
        // The success resets .5 to 0, while .6 keeps its failure.
        assertEquals(mapOf("127.0.0.5" to 0, "127.0.0.6" to 1), storedFailCounts())
    }

    @Test
    fun sinkAnswersForWhiteListUnitSetsAndRefreshes() {
        // 1 for a host on the server's white list, 0 for a host that is not.
        assertEquals(1, manager.getDnsType("a.test"))
        assertEquals(0, manager.getDnsType("b.test"))
        assertTrue(manager.isInWhiteList("localhost"))
        assertFalse(manager.isInWhiteList("b.test"))
        // No unit set is known before the host has been fetched.
        assertNull(manager.getDnUnitSet("a.test"))

        // Returns false, yet a fetch is queued: drain() brings the count to 1.
        assertFalse(manager.refreshDomain("a.test", false))
        drain()
        assertEquals(1, unitRequests)
        assertEquals("set1", manager.getDnUnitSet("a.test"))
        assertTrue(manager.forceRefreshDomain("a.test", true))
        assertTrue(manager.updateDnUnit("a.test", "set2", 0L, "1", true))
        // Force refresh and updateDnUnit each fetch at once, with no drain(): 1 + 1 + 1 = 3.
        assertEquals(3, unitRequests)
        // A refresh that throws (its wait interrupted) leaves the host free to be refreshed again.
        Thread.currentThread().interrupt()
        // The interrupted flag makes the refresh's wait throw.
        assertThrows(InterruptedException::class.java) { manager.combineLogic!!.refreshHost("a.test", true, true, false) }
        assertTrue(manager.combineLogic!!.refreshHost("a.test", false, true, false))

        // False with both flags false; after drain() the white list needs no refresh until
        // onHostExpired marks it.
        assertFalse(manager.isDnsUnitEnabled(false, false))
        drain()
        assertFalse(manager.whiteListManager.needRefresh())
        manager.onHostExpired("a.test")
        assertTrue(manager.whiteListManager.needRefresh())
        assertTrue(manager.isDnsUnitEnabled(true, true))
        // One white-list request from setup, and one from isDnsUnitEnabled(true, true) after the
        // host expired.
        assertEquals(2, server.requests(ServerApi.WhiteList.path()))
    }

    @Test
    fun requestHeadersCarryUnitSetGslbVersionsAndRouteData() {
        // The single request-header hook registered on the center.
        val hook = center.reqHeaderInterceptors.single()
        var headers = hook.handleRequestHeader("https://a.test/x")
        // Before any lookup the unit set is empty and both GSLB versions are 0; Route-Data is
        // checked separately.
        assertEquals(mapOf("TAP-SET" to "", "TAP-GSLB" to "0,0"), headers - "Route-Data")
        // Route-Data decodes to seven fields split by U+0001: 1, device model, region, OS release,
        // build display, app version and app name.
        assertEquals(
            listOf("1", Build.MODEL, "cn", Build.VERSION.RELEASE, Build.DISPLAY, "1.0", "app"),
            String(Base64.decode(headers["Route-Data"], 0)).split('\u0001')
        )

        center.lookup("a.test", 443)
        assertEquals("set1", hook.handleRequestHeader("https://a.test/x")["TAP-SET"])
        // Forcing local DNS for a.test drops TAP-SET and adds LOCAL-DNS 1.
        prefs.edit().putBoolean("gslb_force_local_dns_a.test", true).commit()
        headers = hook.handleRequestHeader("https://a.test/x")
        assertFalse(headers.containsKey("TAP-SET"))
        assertEquals("1", headers["LOCAL-DNS"])
    }

    @Test
    fun gslbCommandsApplyInVersionOrderAndSaveVersions() {
        // Feeds headers to the center's single response-header hook as though url had answered
        // with them, then drains the refreshes this queues.
        fun respond(url: String, vararg headers: Pair<String, String>) {
            center.rspHeaderInterceptors.single().handleResponseHeader(url) { headers.toMap()[it] }
            drain()
        }
        val gslb = manager.routeHeaderProvider

        // Segments are command,version[,args]. Sorted by version they run 1@1, 3@2, 4@3, 5@4. Had
        // they run as listed, 1@1 would come after version 2 and be dropped, yet its refresh is
        // counted.
        respond("https://a.test/x", "TAP-GSLB" to "3,2;1,1;4,3,set2,a,b;5,4", "TAP-GSLB-KEY" to "k1")
        // Commands 1, 3 and 4 each refreshed the host; 5 refreshed the white list and set the global version.
        assertEquals(3, unitRequests)
        assertEquals(2, server.requests(ServerApi.WhiteList.path()))
        // TAP-GSLB is the host's version, then the global one: host commands reached 3, and
        // command 5 set global 4.
        assertEquals(mapOf("TAP-GSLB" to "3,4"), gslb.buildHeaders("a.test"))
        // The TAP-GSLB-KEY value is saved to prefs.
        assertEquals("k1", prefs.getString("gslb_key", null))

        respond("a.test", "TAP-GSLB" to "2,5")
        // Command 2 at version 5 sends the host to local DNS; a bare host name works as the url.
        assertEquals(mapOf("TAP-GSLB" to "5,4", "LOCAL-DNS" to "1"), gslb.buildHeaders("a.test"))

        // Version 2 is older than the host's 5 and is dropped; 6 resumes HTTP DNS.
        respond("https://a.test/x", "TAP-GSLB" to "6,6;1,2")
        assertEquals(mapOf("TAP-GSLB" to "6,4"), gslb.buildHeaders("a.test"))
        // Command 6 made no fetch, so the count is still the three from the first response.
        assertEquals(3, unitRequests)
        // Segments whose command or version is not a number are dropped; the others apply.
        respond("https://a.test/x", "TAP-GSLB" to "x,7;2,y;2,8")
        assertEquals(mapOf("TAP-GSLB" to "8,4", "LOCAL-DNS" to "1"), gslb.buildHeaders("a.test"))

        // Host commands skip hosts outside the white list; a global command still applies.
        respond("https://b.test/x", "TAP-GSLB" to "2,9;5,7")
        // b.test keeps host version 0, while the global version becomes 7.
        assertEquals(mapOf("TAP-GSLB" to "0,7"), gslb.buildHeaders("b.test"))
    }
}
