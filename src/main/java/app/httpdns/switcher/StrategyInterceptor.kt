/*
 * Post-processes DNS lookup results. The chain resolves first, then the host's strategy string is
 * looked up, the addresses are reordered by weight, and only those the parsed strategy accepts are
 * kept. The result code starts at 100 and becomes fallbackCode 120 when the strategy is empty,
 * when the lookup returned nothing, or when filtering leaves nothing. Filtered results are built
 * as fresh IpInfo copies.
 */
package app.httpdns.switcher

import common.log.core.Logger
import httpdns.core.interceptor.LookupChain
import httpdns.core.interceptor.LookupInterceptor
import httpdns.core.model.DnsResponse
import app.httpdns.core.util.shuffleByWeight

import okhttp3.httpdns.IpInfo

import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList

class StrategyInterceptor(val ipSwitcher: IpSwitcherCenter, private val logger: Logger?) : LookupInterceptor {

    private val tag = "StrategyInterceptor"

    // 策略未知或没有可用地址时返回的结果码
    private val fallbackCode = 120

    /**
     * Drops entries whose address list is null or filters to empty; for a list [a, b, c] filtered
     * to [b, c], the copy gets list [b, c] and primary address b.
     */
    private fun filterIps(list: List<IpInfo>, strategy: IpStrategy): List<IpInfo> {
        val ipInfoList = mutableListOf<IpInfo>()
        list.forEach { ipInfo ->
            ipInfo.inetAddressList?.let {
                val inetAddressList = strategy.filter(it)
                if (!inetAddressList.isNullOrEmpty()) {
                    val copy = copyIpInfo(ipInfo)
                    copy.inetAddressList = CopyOnWriteArrayList(inetAddressList)
                    copy.inetAddress = inetAddressList.first()
                    ipInfoList.add(copy)
                }
            }
        }
        return ipInfoList
    }

    /**
     * Address lists are not copied here; filterIps sets them on the copy afterwards.
     */
    private fun copyIpInfo(ipInfo: IpInfo): IpInfo {
        return IpInfo(
            ipInfo.host,
            ipInfo.dnsType,
            ipInfo.ttl,
            ipInfo.carrier,
            ipInfo.ip,
            ipInfo.port,
            ipInfo.weight,
            ipInfo.dnUnitSet,
            ipInfo.failCount,
            ipInfo.failTime,
            ipInfo.failMsg,
            ipInfo.expire
        )
    }

    @Throws(UnknownHostException::class)
    override fun intercept(chain: LookupChain.Chain): DnsResponse {
        val request = chain.request()
        // The downstream result is fetched first, because that result is what gets reweighted and
        // filtered.
        val response = chain.proceed(request)
        val host = request.address().host()
        val strategy = ipSwitcher.getStrategy(host)
        // An empty strategy gives 120 and a "strategy_unknown" report; any non-empty string gives
        // 100.
        var code = if (strategy.isEmpty()) {
            ipSwitcher.getStatReporter()?.report(
                "strategy_unknown",
                "host" to host,
                "strategy" to strategy)
            fallbackCode
        } else 100
        // Parsing runs even for an empty strategy string.
        val ipStrategy = IpStrategy.parse(strategy)
        logger?.debug(
            tag,
            "the strategy of host $host is $strategy ${if (code == fallbackCode) "," + "strategy miss match" else " "}"
        )
        var ips = response.ipList.toMutableList()
        // An empty result skips shuffling, but filtering still yields an empty list, so the
        // "strategy_missed" report below fires too.
        if (ips.isNullOrEmpty()) {
            code = fallbackCode
            logger?.debug(tag, "unavailable host:$host, cannot get any ip address")
        } else {
            logger?.debug(tag, "before random weight: $ips")
            // Weights come from getIpWeight, which gives 0 for an empty address or when no
            // selector is set.
            ips.shuffleByWeight { ip ->
                ipSwitcher.getIpWeight(ip)
            }
            logger?.debug(tag, "after random weight: $ips")
        }
        ips = filterIps(ips, ipStrategy).toMutableList()

        if (ips.isEmpty()) {
            code = fallbackCode
            logger?.debug(tag, "unavailable host:$host, cannot get any ip address")
            ipSwitcher.getStatReporter()?.report(
                "strategy_missed",
                "host" to host,
                "strategy" to strategy)
        }
        // The original response is rebuilt with the final code, the parsed strategy and the
        // filtered list.
        return response.toBuilder()
            .code(code)
            .strategy(ipStrategy)
            .ipList(ips)
            .build()
    }
}
