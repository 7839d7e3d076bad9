package com.heytap.httpdns.dnsList

/**
 * The host (and port, when known) a lookup is for.
 */
class DnsIndex(private val host: String, private val port: Int? = null) {
    fun host(): String = host

    /**
     * Null when the lookup was made without a port.
     */
    fun port(): Int? = port
}
