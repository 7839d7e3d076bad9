package net.httpdns.core.util

import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Tells IP literals from host names without any DNS query.
 */
object IpUtils {
    private val IPV4 = Regex("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")
    private val HOSTNAME = Regex("[A-Za-z0-9_]([A-Za-z0-9_-]*[A-Za-z0-9_])?(\\.[A-Za-z0-9_]([A-Za-z0-9_-]*[A-Za-z0-9_])?)*\\.?")

    fun isIpv4(ip: String): Boolean = IPV4.matches(ip)

    /** A text with ':' is parsed as an IPv6 literal only, never looked up. */
    fun isIpv6(ip: String): Boolean = ip.contains(':') && try {
        InetAddress.getByName(ip) is Inet6Address
    } catch (e: UnknownHostException) {
        false
    }

    fun isIpAddress(ip: String): Boolean = isIpv4(ip) || isIpv6(ip)

    /**
     * IP literals are excluded first; underscores count as name characters.
     */
    fun isHostname(ip: String): Boolean = !isIpAddress(ip) && HOSTNAME.matches(ip)

    /**
     * Expects a valid IPv4; octets above 127 become negative bytes, e.g. 200 gives -56.
     */
    fun toBytes(ipv4: String): ByteArray = ipv4.split('.').map { it.toInt().toByte() }.toByteArray()
}
