package com.heytap.httpdns.whilteList

import com.heytap.httpdns.serverHost.DnsServerClient
import com.heytap.httpdns.serverHost.ServerApi
import com.heytap.httpdns.serverHost.ServerRequest
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import httpdns.dao.DnsContext
import httpdns.dao.EnvVar
import httpdns.dao.HttpDnsConfig
import httpdns.dao.HttpDnsDao
import net.httpdns.core.util.TimeProvider

/**
 * The hosts resolved through HTTP DNS: the inner white list and the HTTP DNS server's list, kept
 * in memory and in the database; the server's list is fetched again once a day.
 */
class WhiteListManager(
    private val env: EnvVar,
    private val config: HttpDnsConfig,
    internal val dnsContext: DnsContext,
    private val dao: HttpDnsDao,
    private val client: DnsServerClient,
    statHelper: HttpStatHelper?,
) {
    @Volatile
    private var inner: List<String> = emptyList()

    @Volatile
    private var hosts: Set<String> = emptySet()

    /** Loads [innerWhiteList] and the stored list, then, with HTTP DNS on, fetches the server's list when due. */
    fun initWhiteList(innerWhiteList: List<String>) {
        // Set first, because reloadWhiteList merges it with the stored list.
        inner = innerWhiteList
        reloadWhiteList()
        if (config.isHttpDnsEnabled() && needRefresh()) {
            refreshWhiteList()
        }
    }

    fun reloadWhiteList() {
        // Replaced as a whole set, so readers never see a half-built one.
        hosts = (inner + dao.queryWhiteDomainList().map { it.host }).toSet()
    }

    fun isInWhiteList(host: String): Boolean = host in hosts

    /**
     * A list never fetched reads time 0 and is always due; a fetch 25 hours ago is due, one 23
     * hours ago is not.
     */
    fun needRefresh(): Boolean =
        TimeProvider.now() - dnsContext.spConfig().getLong(REFRESH_TIME_KEY, 0L) > REFRESH_INTERVAL_MS

    /** Fetches the server's list; false when the server gives none, and the list stays as it was. */
    fun refreshWhiteList(): Boolean {
        val request = ServerRequest(ServerApi.WhiteList.path(), true).apply {
            setChecker { it.isSuccess() }
        }.setParser { response ->
            response?.body()?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }
        }.apply {
            addParam("region", env.region())
            addParam("aug", config.aug())
        }
        // With retry on, each server host is tried until one returns a non-empty list.
        val list = client.request(request) ?: return false
        val all = (inner + list).distinct()
        dao.updateWhiteDomainList(all.map { DomainWhiteEntity(it) })
        hosts = all.toSet()
        // The time is stored only after the list is saved, so a failed fetch stays due.
        dnsContext.spConfig().edit().putLong(REFRESH_TIME_KEY, TimeProvider.now()).apply()
        return true
    }

    /** A host's entry has expired: the server's list is due again. */
    fun onHostExpired(host: String) {
        dnsContext.logger().debug(TAG, "$host expired, white list due")
        // With the time removed, needRefresh reads 0, so the next check is due.
        dnsContext.spConfig().edit().remove(REFRESH_TIME_KEY).apply()
    }

    private companion object {
        const val TAG = "WhiteListManager"
        const val REFRESH_TIME_KEY = "white_list_refresh_time"
        const val REFRESH_INTERVAL_MS = 24 * 60 * 60 * 1000L
    }
}
