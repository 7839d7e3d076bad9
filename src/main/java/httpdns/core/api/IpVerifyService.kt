package httpdns.core.api

import net.httpdns.core.util.IpUtils

/**
 * Tells whether a host is an IP literal.
 */
class IpVerifyService {
    /**
     * Goes through IpUtils, so no input ever triggers a DNS query.
     */
    fun verifyAsIpAddress(host: String): Boolean = IpUtils.isIpAddress(host)
}
