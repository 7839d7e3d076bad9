package com.heytap.nearx.cloudconfig.api

/** A local config stream (bundled or asset), loaded into the stores at start. */
interface DataSource {
    /**
     * Returns the whole stream in memory from a single call.
     */
    fun load(): ByteArray
}
