package com.heytap.httpdns.serverHost

import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import httpdns.dao.DnsContext
import httpdns.dao.EnvVar
import httpdns.dao.HttpDnsConfig
import httpdns.dao.HttpDnsDao
import net.httpdns.core.util.StringUtils

/**
 * Keeps the HTTP DNS server hosts that the env's preset server names for the device's carrier, in
 * memory and in the database, and sends requests to them.
 */
class ServerHostManager(
    private val env: EnvVar,
    config: HttpDnsConfig,
    private val dnsContext: DnsContext,
    private val dao: HttpDnsDao,
    private val statHelper: HttpStatHelper?,
) {
    /**
     * Volatile so a list loaded on one thread is seen by others; empty means not loaded yet.
     */
    @Volatile
    private var hosts: List<String> = emptyList()

    /**
     * Lazy because its config holds this manager and calls back into serverHosts().
     */
    private val client by lazy {
        DnsServerClient(env, dnsContext.logger(), statHelper, ServerHostConfig.create(env, this), dnsContext)
    }

    fun <T> sendRequest(request: ServerHostRequest<T>): T? = client.request(request)

    /** From memory, else the database, else asked of the preset server; empty when it names none. */
    fun serverHosts(): List<String> {
        if (hosts.isNotEmpty()) {
            return hosts
        }
        val preset = env.httpDnsServer()
        val carrier = StringUtils.normalize(dnsContext.deviceInfo().carrier())
        // Only stored rows for the device's carrier count.
        var list = dao.queryServerListByHost(preset).orEmpty().filter { it.carrier == carrier }.map { it.host }
        if (list.isEmpty()) {
            val request = ServerRequest(ServerApi.ServerHostList.path(), false).apply {
                setChecker { it.isSuccess() }
            }.setParser { response ->
                response?.body()?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() }
            }.apply {
                addParam("region", env.region())
            }
            // Asks the preset host alone, since this manager's list is what is being loaded.
            list = DnsServerClient(env, dnsContext.logger(), statHelper, ServerHostConfig({ preset }), dnsContext).request(request).orEmpty()
            if (list.isNotEmpty()) {
                dao.updateServerHostList(preset, carrier, list.map { ServerHostInfo(it, preset) })
            }
        }
        // An empty result is kept too, so the next call tries the database and the server again.
        hosts = list
        return list
    }
}
