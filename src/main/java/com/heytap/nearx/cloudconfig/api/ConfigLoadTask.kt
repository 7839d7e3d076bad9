package com.heytap.nearx.cloudconfig.api

/** One step of loading a config, run by [execute]. */
interface ConfigLoadTask {
    /**
     * Implementations narrow the result, such as a stored path or a ConfigData.
     */
    fun execute(): Any
}
