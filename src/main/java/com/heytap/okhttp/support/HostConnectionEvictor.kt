/*
 * Registers itself with the DNS listener hub on construction and, whenever resolved addresses
 * change for one host or a list of hosts, evicts those hosts' pooled connections so later requests
 * reconnect using the new addresses.
 */
package com.heytap.okhttp.support

import httpdns.core.api.DnsListener
import httpdns.dao.DnsListenerHub
import com.heytap.nearx.okhttp3.OkHttpClient

/**
 * 清理连接池
 */
class HostConnectionEvictor(
    private val client: OkHttpClient
) : DnsListener {
    init {
        DnsListenerHub.addListener(this)
    }

    override fun onHostIpsUpdated(host: String, ips: List<String>) {
        client.connectionPool().evictByHost(host)
    }

    override fun onHostsUpdated(hosts: List<String>) {
        hosts.forEach {
            client.connectionPool().evictByHost(it)
        }
    }
}
