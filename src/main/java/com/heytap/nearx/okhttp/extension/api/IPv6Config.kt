package com.heytap.nearx.okhttp.extension.api

/** Whether the IPv6 switcher runs, and the id of its cloud config. */
data class IPv6Config @JvmOverloads constructor(
    val useIpv6Switcher: Boolean = false,
    val ipv6ConfigCode: String = "",
)
