package com.heytap.httpdns.dnsList

import app.dns.common.model.DnsType
import com.heytap.httpdns.CacheStore
import httpdns.dao.DnsContext
import httpdns.dao.HttpDnsConfig
import httpdns.dao.HttpDnsDao
import net.httpdns.core.util.StringUtils

/**
 * Keeps each host's HTTP DNS addresses for the device's carrier in memory, loaded from the
 * database on first use.
 */
class DnsListManager(
    config: HttpDnsConfig,
    private val dnsContext: DnsContext,
    private val dao: HttpDnsDao,
) {
    private val ipCache = CacheStore<AddressInfo>()

    /**
     * Plain concatenation with no separator: host "a.com" with carrier "cm" gives "a.comcm".
     */
    fun ipCacheKey(host: String, carrier: String): String = host + carrier

    fun ipCacheStore(): CacheStore<AddressInfo> = ipCache

    fun cachedAddressInfo(host: String): AddressInfo? {
        val carrier = StringUtils.normalize(dnsContext.deviceInfo().carrier())
        val key = ipCacheKey(host, carrier)
        // A database hit is stored in memory for next time; a miss is not, so the database is
        // asked again on every call.
        return ipCache.memCache()[key]?.firstOrNull()
            ?: dao.queryAddressInfo(host, DnsType.TYPE_HTTP, carrier)?.also { ipCache.memCache()[key] = listOf(it) }
    }
}
