/*
 * Registers two listeners on the DnsListenerHub singleton and checks that each update reaches
 * every listener in the order they were added. The host IP update reaches both listeners before
 * the hosts update does.
 */
package httpdns.dao

import httpdns.core.api.DnsListener
import org.junit.Assert.assertEquals
import org.junit.Test

class DnsListenerHubTest {

    @Test
    fun forwardsHostIpAndHostUpdatesToEachListener() {
        val seen = mutableListOf<String>()
        val listeners = (1..2).map { n ->
            object : DnsListener {
                override fun onHostIpsUpdated(host: String, ips: List<String>) { seen.add("$n:$host=$ips") }
                override fun onHostsUpdated(hosts: List<String>) { seen.add("$n:$hosts") }
            }
        }
        listeners.forEach { DnsListenerHub.addListener(it) }
        DnsListenerHub.onHostIpsUpdated("a.test", listOf("127.0.0.1"))
        DnsListenerHub.onHostsUpdated(listOf("a.test", "b.test"))
        // Each entry starts with its listener's number, so this single list checks both the
        // listener order and the call order.
        assertEquals(listOf("1:a.test=[127.0.0.1]", "2:a.test=[127.0.0.1]", "1:[a.test, b.test]", "2:[a.test, b.test]"), seen)
    }
}
