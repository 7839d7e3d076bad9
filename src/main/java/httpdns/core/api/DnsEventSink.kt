package httpdns.core.api

/**
 * What the HTTP client tells the DNS side about hosts and connections, and asks it.
 */
interface DnsEventSink {
    fun onHostExpired(host: String)

    /**
     * port is nullable, so implementations must accept a connect result that carries no port.
     */
    fun onConnectResult(host: String, port: Int?, connIp: String, isSuccess: Boolean, errorMsg: String)

    /** 0 local DNS, 1 HTTP DNS, 2 all-net DNS. */
    fun getDnsType(host: String): Int

    /**
     * dnsType is an Int, like the value getDnsType returns for a host.
     */
    fun onRequestFinished(url: String, ip: String, dnsType: Int, isConnected: Boolean, isSuccess: Boolean, error: String)

    fun isInWhiteList(host: String): Boolean

    fun getDnUnitSet(host: String): String?

    fun refreshDomain(host: String, forceRefresh: Boolean): Boolean

    fun forceRefreshDomain(host: String, forceRefresh: Boolean): Boolean

    fun updateDnUnit(host: String, dnUnitSet: String, ttl: Long, type: String, synUpdate: Boolean): Boolean

    fun isDnsUnitEnabled(useExpire: Boolean, isSync: Boolean): Boolean

    /** A 389 answer for [host]: its DNS is looked up again before the request is retried. */
    fun markRetryHost(host: String)

    /** How many times a request to [host] may be retried after a connect error. */
    fun maxRetryTimes(host: String): Int
}
