package com.heytap.nearx.cloudconfig.params

/** The key of one cached instance: its product and region. */
data class ConfigKey(val productId: String, val region: String)
