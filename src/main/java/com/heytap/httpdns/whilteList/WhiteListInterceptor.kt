package com.heytap.httpdns.whilteList

import common.log.core.Logger
import httpdns.core.interceptor.LookupChain
import httpdns.core.interceptor.LookupInterceptor
import httpdns.core.model.DnsResponse
import httpdns.dao.DnsExtraKeys

/**
 * Marks a lookup whose host is in the white list, and one whose host a GSLB command forced to
 * local DNS, for the interceptors after it.
 */
class WhiteListInterceptor(
    private val whiteListManager: WhiteListManager,
    private val logger: Logger?,
) : LookupInterceptor {
    override fun intercept(chain: LookupChain.Chain): DnsResponse {
        val request = chain.request()
        val host = request.address().host()
        val inWhiteList = whiteListManager.isInWhiteList(host)
        logger?.debug("WhiteListInterceptor", "$host in white list: $inWhiteList")
        // Set on every lookup, true or false.
        request.putExtra(DnsExtraKeys.whiteListKey(), inWhiteList)
        // The key is per host, e.g. "gslb_force_local_dns_a.com"; when absent or false, nothing is
        // set.
        if (whiteListManager.dnsContext.spConfig().getBoolean("gslb_force_local_dns_$host", false)) {
            request.putExtra(DnsExtraKeys.forceLocalKey(), true)
        }
        return chain.proceed(request)
    }
}
