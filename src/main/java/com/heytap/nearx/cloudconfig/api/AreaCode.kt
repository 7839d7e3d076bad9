package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.env.AreaEnv

/** The config servers' areas; each one's base URL comes from the settings ([AreaEnv]). */
enum class AreaCode {
    CN, SEA;

    /**
     * Looked up by the constant's name, e.g. "SEA", on each call.
     */
    fun host(): String = AreaEnv.configUrl(name)
}
