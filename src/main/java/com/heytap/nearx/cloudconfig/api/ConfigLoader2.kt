package com.heytap.nearx.cloudconfig.api

/** One step of loading a config, run by [execute]. */
interface ConfigLoader2 {
    fun execute(): Any
}
