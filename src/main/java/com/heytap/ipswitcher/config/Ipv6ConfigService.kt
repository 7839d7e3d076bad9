package com.heytap.ipswitcher.config

import com.heytap.nearx.cloudconfig.anotation.FieldIndex

/**
 * The IPv6 switcher's cloud config service; ServiceCodeProvider names its config (IPv6Config's code).
 * A row gives a host's strategy (host, strategy) or an IP's weight (ip, weight).
 */
interface Ipv6ConfigService {
    fun ipv6Configs(): List<Ipv6ConfigEntity>
}

/**
 * Fields map to row columns by index; a row with an empty host or ip is not matched on that field.
 */
class Ipv6ConfigEntity {
    @FieldIndex(1)
    var host: String = ""

    @FieldIndex(2)
    var strategy: String = ""

    @FieldIndex(3)
    var ip: String = ""

    @FieldIndex(4)
    var weight: Int = 0
}
