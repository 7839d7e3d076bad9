package okhttp3.httpdns

import app.dns.common.model.DnsType
import net.httpdns.core.util.TimeProvider
import netlib.core.storage.db.Column
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One IP of a host as the DNS server gave it, with its failure record; a row of the DNS database.
 * [expire] is the time in ms until which the IP may be used, by default now plus [ttl] seconds.
 */
data class IpInfo(
    var host: String = "",
    var dnsType: Int = DnsType.TYPE_HTTP.value,
    var ttl: Long = 0L,
    var carrier: String = "",
    var ip: String = "",
    var port: Int = 0,
    var weight: Int = 0,
    @field:Column("dn_unit_set") var dnUnitSet: String? = "",
    var failCount: Int = 0,
    var failTime: Long = 0L,
    var failMsg: String? = "",
    var expire: Long = TimeProvider.now() + ttl * 1000,
    @Transient var inetAddress: InetAddress? = null,
    @Transient var inetAddressList: CopyOnWriteArrayList<InetAddress>? = null
) {
    /**
     * Strictly before now, so the IP is still usable in the very millisecond of expire. Example:
     * ttl 300 at construction gives expire now + 300000; changing ttl later does not move expire.
     */
    val isExpire: Boolean
        get() = expire < TimeProvider.now()

    /** True when the IP failed within the last [periodMs]. */
    fun isFailedRecently(periodMs: Long = 1800000L): Boolean =
        failCount > 0 && TimeProvider.now() - failTime < periodMs

    /** Clears the failure record; true when there was one, so the change needs storing. */
    fun markSuccess(): Boolean {
        // Nothing changes and false is returned when there was no failure, so callers skip the
        // write.
        if (failCount == 0) return false
        failCount = 0
        failTime = 0L
        failMsg = ""
        return true
    }

    /**
     * Adds count to earlier failures; time and msg replace the last ones.
     */
    fun markFailed(count: Int, time: Long, msg: String?) {
        failCount += count
        failTime = time
        failMsg = msg
    }
}
