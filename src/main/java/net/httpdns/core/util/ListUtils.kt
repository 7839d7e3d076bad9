package net.httpdns.core.util

import okhttp3.httpdns.IpInfo
import java.net.InetAddress
import java.net.UnknownHostException

object ListUtils {
    /**
     * Each entry whose ip is a host name (a CNAME) becomes one entry per address that name
     * resolves to; a name that doesn't resolve is dropped.
     */
    fun resolveCnames(cnames: List<IpInfo>): List<IpInfo> = cnames.flatMap { cname ->
        try {
            // getAllByName blocks on a system DNS query; each copy drops the addresses cached for
            // the name.
            InetAddress.getAllByName(cname.ip).map { cname.copy(ip = it.hostAddress ?: "", inetAddress = null, inetAddressList = null) }
        } catch (e: UnknownHostException) {
            emptyList()
        }
    }
}
