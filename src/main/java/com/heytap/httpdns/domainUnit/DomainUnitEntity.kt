package com.heytap.httpdns.domainUnit

/**
 * The unit set the server assigned to a host, for the aug and adg it was asked with.
 */
data class DomainUnitEntity(
    var dnUnitSet: String? = "",
    var timestamp: Long = 0L,
    var host: String = "",
    var aug: String? = "",
    var adg: String? = ""
)
