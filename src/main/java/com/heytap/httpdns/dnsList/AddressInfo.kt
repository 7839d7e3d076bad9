package com.heytap.httpdns.dnsList

import app.dns.common.model.DnsType
import okhttp3.httpdns.IpInfo
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The IPs of one host for one carrier and DNS type; the IPs are stored as their own rows.
 */
data class AddressInfo(
    var host: String = "",
    var dnsType: Int = DnsType.TYPE_HTTP.value,
    var carrier: String = ""
) {
    /**
     * Copy-on-write, so the availability check can iterate while another thread adds or removes
     * IPs.
     */
    val ipList: MutableList<IpInfo> = CopyOnWriteArrayList()

    /** The IP last connected to, held in memory only. */
    var latelyIp: IpInfo? = null

    /** True while some IP resolved to an address is neither expired nor failed recently. */
    val isAddressAvailable: Boolean
        get() = ipList.any { !it.inetAddressList.isNullOrEmpty() && !it.isExpire && !it.isFailedRecently() }
}
