package com.heytap.nearx.cloudconfig.api

/** Names the config (id, version) that a config service class reads. */
interface ServiceFilter {
    /**
     * Returns (config id, version) for the service class.
     */
    fun serviceCode(service: Class<*>): Pair<String, Int>

    companion object {
        private val DEFAULT = object : ServiceFilter {
            // An empty id and version -1 name no config.
            override fun serviceCode(service: Class<*>): Pair<String, Int> = Pair("", -1)
        }

        /** Names no config; a builder's filter is registered only when it is another one. */
        fun defaultFilter(): ServiceFilter = DEFAULT
    }
}
