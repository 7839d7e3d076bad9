package com.heytap.nearx.taphttp.statitics.bean

/** The times of a further DNS lookup, connect and TLS handshake within one call, in ms. */
class ExtraTime {
    var dns = 0L
    var connect = 0L
    var tls = 0L

    /**
     * Zeroes all three times, the state a new ExtraTime starts in.
     */
    fun reset() {
        dns = 0
        connect = 0
        tls = 0
    }

    /**
     * Prints as dns:12,connect:30,tls:45, with commas inside one entry.
     */
    override fun toString(): String = "dns:$dns,connect:$connect,tls:$tls"
}
