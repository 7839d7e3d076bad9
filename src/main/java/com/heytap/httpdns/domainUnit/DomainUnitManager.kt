package com.heytap.httpdns.domainUnit

import com.heytap.httpdns.CacheStore
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import httpdns.dao.DnsContext
import httpdns.dao.HttpDnsConfig
import httpdns.dao.HttpDnsDao
import netlib.core.common.util.toNonNullString

/**
 * Keeps the unit set of each host (for the config's aug) in memory and in the database.
 */
class DomainUnitManager(
    private val config: HttpDnsConfig,
    private val dnsContext: DnsContext,
    private val dao: HttpDnsDao,
    statHelper: HttpStatHelper?,
) {
    private val unitCache = CacheStore<DomainUnitEntity>()

    /**
     * The config's aug is part of the key, so a changed aug misses the cached entry.
     */
    fun unitCacheKey(host: String): String = host + config.aug()

    fun unitCacheStore(): CacheStore<DomainUnitEntity> = unitCache

    /** The host's unit set, from memory or else the database; null when it has none. */
    fun unitSetOf(host: String): String? {
        val key = unitCacheKey(host)
        // On a memory miss, only stored rows for the current aug count; an empty result is not
        // cached, so the database is read again next time.
        val units = unitCache.memCache()[key]
            ?: dao.queryDomainUnitList(host).filter { it.aug.toNonNullString() == config.aug() }
                .takeIf { it.isNotEmpty() }?.also { unitCache.memCache()[key] = it }
        // A blank unit set counts as none and gives null.
        return units?.firstOrNull()?.dnUnitSet?.takeIf { it.isNotBlank() }
    }

    /**
     * Sets the host's unit set, [time] being its timestamp; the database is written at once when
     * [sync], else on the IO executor.
     */
    fun saveUnitSet(host: String, dnUnitSet: String, time: Long, type: String, sync: Boolean): Boolean {
        val entity = DomainUnitEntity(dnUnitSet, time, host, config.aug(), dnsContext.deviceInfo().adg())
        // Memory is updated before the database write, so reads see the new value while an async
        // write is pending.
        unitCache.memCache()[unitCacheKey(host)] = listOf(entity)
        dnsContext.logger().debug(TAG, "save unit set $entity type:$type")
        if (sync) {
            dao.updateDomainUnit(entity)
        } else {
            dnsContext.ioExecutor().execute { dao.updateDomainUnit(entity) }
        }
        // Always true; the write's outcome is not reported.
        return true
    }

    companion object {
        private const val TAG = "DomainUnitManager"

        /** No unit set: entries with it match any unit set. */
        fun defaultUnitSet(): String = ""
    }
}
