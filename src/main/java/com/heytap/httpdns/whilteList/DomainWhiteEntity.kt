package com.heytap.httpdns.whilteList

import netlib.core.storage.db.Column

/**
 * A host that may be resolved through HTTP DNS; one row per host.
 */
data class DomainWhiteEntity(
    @field:Column(unique = true) var host: String = ""
)
