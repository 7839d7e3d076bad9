package app.httpdns.switcher

import base.net.ipv6.Ipv6Switcher

/** The IPv6 switcher: started by [init], it serves each host's strategy and reports through its [StatReporter]. */
interface IpSwitcher : Ipv6Switcher {
    fun getStatReporter(): StatReporter?

    fun getStrategy(hostName: String): String

    /** Per-host strategies and IP weights of a product's IPv6 config, told of failed connections. */
    interface Selector {
        /** The host's strategy, "" when the config names none; [refresh] rereads the config first. */
        fun getStrategy(host: String, refresh: Boolean): String

        /**
         * The address's weight among the host's IPs.
         */
        fun getIpWeight(address: String): Int

        /**
         * Told of the IP a connection failed to, so the selector can take it into account.
         */
        fun onConnectionFailed(ip: String)
    }
}
