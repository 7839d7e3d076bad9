package com.heytap.httpdns.serverHost

/**
 * The HTTP DNS server's requests, by path.
 */
enum class ServerApi(private val path: String) {
    DnUnitSet("/dnUnitSet"),
    WhiteList("/whiteList"),
    ServerHostList("/serverHost");

    fun path(): String = path
}
