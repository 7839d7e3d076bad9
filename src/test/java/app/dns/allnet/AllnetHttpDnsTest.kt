/*
 * Runs the all-net DNS path under Robolectric against a local AllnetDnsServer that knows two
 * addresses for b.test. The first test covers HttpDnsManager setup, lookup, database storage and
 * result reporting. The second covers the argument checks and request suppression in
 * AllnetHttpDnsLogic and AllnetDnsCache. Background work runs on one single-thread executor, which
 * drain waits on before each assertion about stored or reported data.
 */
package app.dns.allnet

import android.content.Context
import app.dns.common.model.DnsType
import com.heytap.nearx.taphttp.core.HeyCenter
import common.log.core.Logger
import dnsserver.AllnetDnsServer
import httpdns.core.api.DeviceComponent
import httpdns.dao.DnsContext
import httpdns.dao.EnvVar
import httpdns.dao.HttpDnsConfig
import httpdns.dao.HttpDnsDao
import httpdns.dao.HttpDnsManager
import net.httpdns.core.util.StringUtils
import org.junit.After
import org.junit.Assert.assertEquals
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
class AllnetHttpDnsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val server = AllnetDnsServer("app", "secret", mapOf("b.test" to listOf("127.0.0.7", "127.0.0.8")))
    private val executor = Executors.newSingleThreadExecutor()
    private val prefs = context.getSharedPreferences("httpdns", 0)

    @Before
    fun reset() {
        // Clears both singletons so each test builds them with this test's context and executor.
        HttpDnsDao::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AllnetHttpDnsLogic::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stop() {
        executor.shutdown()
        server.close()
    }

    /**
     * The executor runs one task at a time in order, so waiting on an empty task means earlier
     * ones are done. The second wait also covers tasks that those tasks queued.
     */
    private fun drain() = repeat(2) { executor.submit {}.get() }

    @Test
    fun hostOutsideWhiteListIsResolvedByAllnetDnsAndResultsReachTheHandler() {
        val reports = mutableListOf<String>()
        val handler = object : CommandHandler {
            override fun handle(context: Context?, url: String?, respCode: Int?, resp: String?) = false
            override fun report(context: Context, url: String, ip: String, status: Boolean, message: String?, code: Int) {
                reports.add("$url $ip $status $message")
            }
            override fun shouldSkipDns(appId: String, host: String, port: Int?, tag: String) = false
        }
        // With no SIM operator, DeviceComponent reports the carrier default, which the stored key
        // below ends with.
        val center = HeyCenter(context, Logger()).apply { regComponent(DeviceComponent::class.java, DeviceComponent(context)) }
        val manager = HttpDnsManager(center, EnvVar(), HttpDnsConfig(), AllnetDnsConfig(true, "cn", "app", "secret", handler),
            HttpDnsDao.getInstance(context), prefs, null, executor)
        drain()

        val response = center.lookup("b.test", 443, "https://b.test/path")
        assertEquals(setOf("127.0.0.7", "127.0.0.8"), response.ipList.map { it.ip }.toSet())
        assertTrue(response.ipList.all { it.inetAddress?.hostAddress == it.ip && it.dnsType == DnsType.TYPE_HTTP_ALLNET.value })
        // The server sees only the scheme and host, URL-encoded; the path is dropped.
        assertEquals(StringUtils.encode("https://b.test"), server.lastUri)
        drain()
        // Rows are keyed by host plus carrier: b.test + default gives b.testdefault.
        assertEquals(setOf("127.0.0.7", "127.0.0.8"),
            HttpDnsDao.getInstance(context).queryIpInfoMap(DnsType.TYPE_HTTP_ALLNET).getValue("b.testdefault").map { it.ip }.toSet())
        // The next lookup is answered from the database.
        assertEquals(2, center.lookup("b.test", 443, "https://b.test/path").ipList.size)
        // Only one request reached the server for b.test across both lookups.
        assertEquals(1, server.requests("/", "b.test"))

        // 2 is the all-net DNS type.
        assertEquals(2, manager.getDnsType("b.test"))
        manager.onRequestFinished("https://b.test/path", "127.0.0.7", DnsType.TYPE_HTTP_ALLNET.value, true, false, "reset")
        drain()
        // The handler hears of the failed request with its URL, IP, status and message.
        assertEquals(listOf("https://b.test/path 127.0.0.7 false reset"), reports)
    }

    @Test
    fun credentialsAreRequiredAndIpsEmptyHostsAndRepeatedRequestsAreNotSent() {
        val dnsContext = DnsContext(context, Logger(), prefs, DeviceComponent(context), executor)
        // An empty app id or key is rejected before any lookup.
        assertThrows(IllegalArgumentException::class.java) { AllnetHttpDnsLogic.getOrCreate(context, "cn", "", "secret", executor, dnsContext) }
        assertThrows(IllegalArgumentException::class.java) { AllnetHttpDnsLogic.getOrCreate(context, "cn", "app", "", executor, dnsContext) }
        AllnetHttpDnsLogic.getOrCreate(context, "cn", "app", "secret", executor, dnsContext)
        // An IP literal and an empty host get null without a request, as the server counts below
        // show.
        assertNull(AllnetHttpDnsLogic.lookup("127.0.0.7", "https://127.0.0.7/", false))
        assertNull(AllnetHttpDnsLogic.lookup("", "https:///", false))

        // Within 60 s of a request for a host, its cache sends no other, even when the first got nothing.
        val cache = AllnetDnsCache("unknown.test", EnvVar(), dnsContext, HttpDnsDao.getInstance(context))
        assertNull(cache.lookup("https://unknown.test/", false, "app", "secret"))
        assertNull(cache.lookup("https://unknown.test/", false, "app", "secret"))
        assertEquals(0, server.requests("/", "127.0.0.7") + server.requests("/", ""))
        assertEquals(1, server.requests("/", "unknown.test"))
    }
}
