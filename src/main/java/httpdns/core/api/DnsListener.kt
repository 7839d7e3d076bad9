package httpdns.core.api

/**
 * Told when the IPs of hosts change.
 */
interface DnsListener {
    /**
     * ips is the full list for host, not only the IPs that changed.
     */
    fun onHostIpsUpdated(host: String, ips: List<String>)

    /**
     * Carries host names only; a listener needing the IPs must look them up.
     */
    fun onHostsUpdated(hosts: List<String>)
}
