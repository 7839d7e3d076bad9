package com.heytap.nearx.cloudconfig.bean

/**
 * A loaded config payload: [isCompressed] when the gzip payload at [compressedPath] is ready to be
 * unpacked by a store into the place of [configInfo].
 */
data class ConfigData(
    val isCompressed: Boolean,
    val compressedPath: String,
    val configInfo: ConfigInfo?
)
