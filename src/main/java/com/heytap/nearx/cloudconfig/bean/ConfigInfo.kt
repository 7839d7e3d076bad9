package com.heytap.nearx.cloudconfig.bean

/**
 * One stored config: its id, its type (1 database, 2 file, 3 zip) and its data version.
 */
data class ConfigInfo(
    val configId: String,
    val configType: Int,
    val version: Int
)
