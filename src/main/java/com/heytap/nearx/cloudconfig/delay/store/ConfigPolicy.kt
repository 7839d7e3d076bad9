package com.heytap.nearx.cloudconfig.delay.store

/** Which configs may not be checked for updates. */
class ConfigPolicy(private val blocked: Set<String> = emptySet()) {
    /**
     * Matches the exact id; the empty default set blocks nothing.
     */
    fun isBlocked(configId: String): Boolean = configId in blocked

    companion object {
        private val DEFAULT = ConfigPolicy()

        /** Blocks none. */
        fun default() = DEFAULT
    }
}
