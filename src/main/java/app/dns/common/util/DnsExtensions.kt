/*
 * String extensions that hand an address text to IpUtils's checks or resolve an IPv6 literal to
 * its bytes, plus a null-to-zero Int conversion.
 */
package app.dns.common.util

import net.httpdns.core.util.IpUtils
import java.net.InetAddress

fun String.isIpAddress(): Boolean = IpUtils.isIpAddress(this)

fun String.isIpv4Address(): Boolean = IpUtils.isIpv4(this)

fun String.isIpv6Address(): Boolean = IpUtils.isIpv6(this)

/** The 16 bytes of an IPv6 literal. */
fun String.ipv6ToAddress(): ByteArray = InetAddress.getByName(this).address

fun Int?.toIntOrZero(): Int = this ?: 0
