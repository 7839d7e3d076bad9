/*
 * Connects an IP selector and a stat reporter to the HTTP center, and gives the lookup interceptor
 * it installs a strategy per host and a weight per IP. attach adds the interceptor, and init
 * registers for events, gets and connects the selector and builds the reporter. Until init has
 * run, both volatile fields are null, so getStrategy returns "default", getIpWeight returns 0 and
 * events report nothing. A connection failure passes the failed IP to the selector and reports
 * event 10002 with the host name and address.
 */
package app.httpdns.switcher

import common.net.base.HttpEvent
import app.httpdns.core.api.HeyPlugin
import common.net.base.plugin.HttpCall

import com.heytap.ipswitcher.config.IpSwitcherClient
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback

import java.net.InetSocketAddress

class IpSwitcherCenter : HeyPlugin, IpSwitcher {

    @Volatile
    private var statReporter: StatReporter? = null

    @Volatile
    private var ipSelector: IpSwitcher.Selector? = null

    override fun attach(heytapCenter: HeyCenter) {
        heytapCenter.addLookupInterceptors(StrategyInterceptor(this, heytapCenter.logger))
    }

    override fun init(
        cloudConfigCtrl: CloudConfigCtrl,
        heytapCenter: HeyCenter,
        productId: String
    ) {
        heytapCenter.registerEvent(this)
        ipSelector = IpSwitcherClient
            .getOrCreate(productId, heytapCenter, cloudConfigCtrl)
            .also { it.connect() }
        val callback = heytapCenter.getComponent(StatisticCallback::class.java)
        statReporter = StatReporter(
            context = heytapCenter.context,
            statCode = HttpStatHelper.APP_CODE,
            callback = callback,
            logger = heytapCenter.logger
        )
    }

    override fun onEvent(event: HttpEvent, call: HttpCall, vararg obj: Any) {
        when (event) {
            HttpEvent.CONNECTION_FAILED -> {
                // Only acts when the first extra argument is a socket address; other events and
                // shapes are ignored.
                if (obj.isNotEmpty() && obj[0] is InetSocketAddress) {
                    val addr = obj[0] as InetSocketAddress
                    // An unresolved address yields an empty string, which is still passed to the
                    // selector and the report.
                    val ip = addr.address?.hostAddress ?: ""
                    ipSelector?.onConnectionFailed(ip)
                    statReporter?.report(
                        "10002", "host" to (addr.address?.hostName ?: ""), "address" to ip
                    )
                }
            }
            else -> {
            }
        }
    }

    override fun getStatReporter(): StatReporter? = statReporter

    override fun getStrategy(hostName: String): String {
        if (ipSelector == null) {
            return "default"
        }
        return ipSelector!!.getStrategy(hostName, false)
    }

    fun getIpWeight(address: String): Int {
        // An empty address short-circuits to 0 without asking the selector; a missing selector
        // also gives 0.
        if (address.isEmpty()) {
            return 0
        }
        return ipSelector?.getIpWeight(address) ?: 0
    }
}
