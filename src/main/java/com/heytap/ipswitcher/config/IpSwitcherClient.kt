/*
 * Keeps one selector per product id in the companion map. The connect method registers for updates
 * of the IPv6 config id and loads its rows once. After that, getStrategy and getIpWeight scan the
 * cached rows, and getIpWeight first checks the failure times that onConnectionFailed records. The
 * rows come from a cloud config service created on first use.
 */
package com.heytap.ipswitcher.config

import app.httpdns.switcher.IpSwitcher
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.ConfigListener
import com.heytap.nearx.taphttp.core.HeyCenter
import net.httpdns.core.util.TimeProvider
import java.util.concurrent.ConcurrentHashMap

/**
 * The IPv6 switcher's selector of one product: the hosts' strategies and the IPs' weights of the
 * product's IPv6 config, read on [connect] and again on each update of that config. An IP that
 * failed to connect weighs 0 for [FAILED_PERIOD_MS].
 */
class IpSwitcherClient private constructor(
    private val productId: String,
    private val heytapCenter: HeyCenter,
    private val cloudConfig: CloudConfigCtrl
) : IpSwitcher.Selector {

    /**
     * Replaced whole on each reload, so readers on other threads see either the old list or the
     * new one.
     */
    @Volatile
    private var configs: List<Ipv6ConfigEntity> = emptyList()
    /**
     * Maps an IP to the time of its last failure. An entry stays in the map but stops counting
     * once FAILED_PERIOD_MS has passed.
     */
    private val failedIps = ConcurrentHashMap<String, Long>()
    private val service by lazy { cloudConfig.create(Ipv6ConfigService::class.java) }

    fun connect() {
        val ipv6ConfigId = cloudConfig.configInfo(Ipv6ConfigService::class.java).first
        cloudConfig.stateListener().registerConfigListener(object : ConfigListener {
            override fun onConfigUpdated(type: Int, configId: String, newVersion: Int, path: String) {
                // Updates to other configs are ignored.
                if (configId == ipv6ConfigId) reload()
            }
        })
        reload()
    }

    private fun reload() {
        configs = service.ipv6Configs()
        heytapCenter.logger.debug(TAG, "IPv6 config of $productId: ${configs.size} rows")
    }

    override fun getStrategy(host: String, refresh: Boolean): String {
        if (refresh) reload()
        // Through lastOrNull, a later row wins over an earlier one for the same host. Rows with an
        // empty host and hosts with no row give an empty strategy.
        return configs.lastOrNull { it.host.isNotEmpty() && it.host == host }?.strategy ?: ""
    }

    override fun getIpWeight(address: String): Int {
        val failed = failedIps[address]
        // Example: a failure stamped at t and asked about at t+1000 gives 0. Asked about at
        // t+1800000, it falls through to the configured weight.
        if (failed != null && TimeProvider.now() - failed < FAILED_PERIOD_MS) return 0
        return configs.lastOrNull { it.ip.isNotEmpty() && it.ip == address }?.weight ?: 0
    }

    override fun onConnectionFailed(ip: String) {
        if (ip.isNotEmpty()) failedIps[ip] = TimeProvider.now()
    }

    companion object {
        private const val TAG = "IpSwitcherClient"
        private const val FAILED_PERIOD_MS = 1800000L
        private val clients = ConcurrentHashMap<String, IpSwitcherClient>()

        /**
         * Creating a client does not connect it. Until connect or a refreshing getStrategy runs,
         * the rows are empty, so every strategy is empty and every weight is 0.
         */
        fun getOrCreate(productId: String, heytapCenter: HeyCenter, cloudConfig: CloudConfigCtrl): IpSwitcherClient =
            clients.getOrPut(productId) { IpSwitcherClient(productId, heytapCenter, cloudConfig) }
    }
}
