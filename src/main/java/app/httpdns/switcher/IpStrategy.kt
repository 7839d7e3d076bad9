package app.httpdns.switcher

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/** Which of a host's addresses a lookup keeps: all ("default"), IPv4 only ("ipv4") or IPv6 only ("ipv6"). */
enum class IpStrategy(val value: String) {
    DEFAULT("default"),
    IPV4("ipv4"),
    IPV6("ipv6");

    /**
     * Order is kept. An empty result means the host has no address of the wanted family.
     */
    fun filter(addresses: List<InetAddress>): List<InetAddress> = when (this) {
        DEFAULT -> addresses
        IPV4 -> addresses.filterIsInstance<Inet4Address>()
        IPV6 -> addresses.filterIsInstance<Inet6Address>()
    }

    /**
     * Case and surrounding spaces are ignored, so " IPv6 " gives IPV6.
     */
    companion object {
        /** An empty or unknown strategy keeps all addresses. */
        fun parse(strategy: String): IpStrategy = values().firstOrNull { it.value == strategy.trim().lowercase() } ?: DEFAULT
    }
}
