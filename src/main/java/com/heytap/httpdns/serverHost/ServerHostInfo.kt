package com.heytap.httpdns.serverHost

/**
 * A DNS server address ([host]) to use for the preset server host, per carrier.
 */
data class ServerHostInfo(
    var host: String = "",
    var presetHost: String = "",
    var carrier: String = ""
)
