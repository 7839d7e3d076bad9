/*
 * Tests the HTTP DNS data access object against a real SQLite file under Robolectric. Address
 * info, domain units, server hosts, white list and IP info are written and read back to show which
 * writes replace data and which add to it. A second test points the dao at a database whose path
 * is a directory. It checks that each query answers empty or null and that each call logs one
 * "<operation> sqlite error" message, in call order.
 */
package httpdns.dao

import android.app.Application
import org.robolectric.RuntimeEnvironment
import app.dns.common.model.DnsType
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.httpdns.whilteList.DomainWhiteEntity
import common.log.core.Logger
import okhttp3.httpdns.IpInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpDnsDaoTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * Builds an IpInfo for host a.test of the HTTP DNS type with a ttl of 60. The ip, port, unit
     * set and carrier vary per call, and by default the carrier is cmcc and the port is 0.
     */
    private fun ip(ip: String, port: Int = 0, unit: String? = "", carrier: String = "cmcc") =
        IpInfo(host = "a.test", dnsType = DnsType.TYPE_HTTP.value, ttl = 60L, carrier = carrier, ip = ip, port = port, dnUnitSet = unit)

    @Before
    @After
    fun resetInstance() {
        // The singleton field is cleared both before and after each test. This lets each
        // getInstance call open its own database, and lets the broken-database test get an
        // instance with its own logger and name.
        HttpDnsDao::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun keepsAddressesUnitsHostsWhiteListAndIps() {
        val dao = HttpDnsDao.getInstance(context)
        val address = AddressInfo("a.test", DnsType.TYPE_HTTP.value, "cmcc").apply {
            ipList.addAll(listOf(ip("127.0.0.1"), ip("127.0.0.2")))
        }
        dao.updateAddressInfo(address)
        address.ipList.apply { clear(); add(ip("127.0.0.3")) }
        dao.updateAddressInfo(address)
        assertTrue(context.getDatabasePath("net_okhttp_v3.db").exists())
        assertEquals(listOf("127.0.0.3"), dao.queryAddressInfo("a.test", DnsType.TYPE_HTTP, "cmcc")!!.ipList.map { it.ip })
        // Another DNS type under the same host and carrier finds no address info.
        assertNull(dao.queryAddressInfo("a.test", DnsType.TYPE_HTTP_ALLNET, "cmcc"))

        dao.updateDomainUnit(DomainUnitEntity("set1", 0, "a.test", "", "adg"))
        dao.updateDomainUnit(DomainUnitEntity("set2", 0, "a.test", "", "adg"))
        // A second unit set for the same host replaces the first rather than adding a row.
        assertEquals(listOf("set2"), dao.queryDomainUnitList("a.test").map { it.dnUnitSet })
        // Clearing by host with an empty second argument removes the remaining unit.
        dao.clearDomainUnits("a.test", "")
        assertTrue(dao.queryDomainUnitList("a.test").isEmpty())

        dao.updateServerHostList("dns.test", "cmcc", listOf(ServerHostInfo("s1.test", "dns.test"), ServerHostInfo("s2.test", "dns.test")))
        dao.updateServerHostList("dns.test", null, listOf(ServerHostInfo("s3.test", "dns.test")))
        // The write with a null carrier replaces the cmcc list for dns.test, and its single row
        // reads back with an empty carrier.
        assertEquals(listOf("s3.test" to ""), dao.queryServerListByHost("dns.test")!!.map { it.host to it.carrier })
        // Only one server host row is left in the whole table after both writes.
        assertEquals(1, dao.queryServerHostList()!!.size)

        dao.updateWhiteDomainList(listOf(DomainWhiteEntity("w1.test"), DomainWhiteEntity("w2.test")))
        dao.updateWhiteDomainList(listOf(DomainWhiteEntity("w3.test")))
        dao.addWhiteList(listOf(DomainWhiteEntity("w3.test"), DomainWhiteEntity("w4.test")))
        // updateWhiteDomainList replaces the list, so w1 and w2 are gone. addWhiteList then adds
        // w4 and keeps a single w3, even though w3 is passed again.
        assertEquals(listOf("w3.test", "w4.test"), dao.queryWhiteDomainList().map { it.host }.sorted())

        dao.insertOrReplaceIpInfo(mutableListOf(ip("127.0.1.1"), ip("127.0.1.2", carrier = "ct")))
        // The cmcc copy is marked failed but its port is changed to 443, while the stored row
        // still has port 0.
        val failed = ip("127.0.1.1").apply { markFailed(1, 1234L, "refused"); port = 443 }
        dao.updateIpInfo(mutableListOf(failed, ip("127.0.1.2", carrier = "ct").apply { markFailed(2, 99L, "x") }))
        val map = dao.queryIpInfoMap(DnsType.TYPE_HTTP)
        // The keys are the host followed by the carrier, giving one key for each carrier.
        assertEquals(setOf("a.testcmcc", "a.testct"), map.keys)
        // Only the ct row matched all key columns; the port change made the cmcc update miss.
        assertEquals(0, map.getValue("a.testcmcc").single().failCount)
        assertEquals(Triple(2, 99L, "x"), map.getValue("a.testct").single().let { Triple(it.failCount, it.failTime, it.failMsg) })
    }

    @Test
    fun answersDatabaseFailureAsEmptyAndLogsIt() {
        // A directory where the database file should be makes every open fail.
        context.getDatabasePath("net_okhttp_v3_broken.db").mkdirs()
        val errors = mutableListOf<String>()
        // Keeps only the message argument of each log line, so the list can be compared with the
        // expected operation names.
        val logger = Logger().apply { setBuilder { _, _, message, _ -> errors.add(message) } }
        // The name "broken" makes the dao open net_okhttp_v3_broken.db, which is the path made
        // into a directory above.
        val dao = HttpDnsDao.getInstance(context, logger, "broken")

        assertNull(dao.queryAddressInfo("a.test", DnsType.TYPE_HTTP, "cmcc"))
        assertTrue(dao.queryDomainUnitList("a.test").isEmpty())
        assertTrue(dao.queryIpInfoMap(DnsType.TYPE_HTTP).isEmpty())
        assertTrue(dao.queryWhiteDomainList().isEmpty())
        assertNull(dao.queryServerListByHost("dns.test"))
        assertNull(dao.queryServerHostList())
        dao.updateAddressInfo(AddressInfo("a.test"))
        dao.updateWhiteDomainList(listOf(DomainWhiteEntity("w.test")))
        // One message for each call above, in the same order, so each failing call logs exactly
        // once, including the two updates.
        assertEquals(
            listOf("queryAddressInfoList", "getDnUnitSet", "queryIpInfoByType", "getWhiteDomainList",
                "queryServerListByHost", "queryServerHostList", "updateAddressInfos", "updateWhiteDomainList")
                .map { "$it sqlite error" },
            errors
        )
    }
}
