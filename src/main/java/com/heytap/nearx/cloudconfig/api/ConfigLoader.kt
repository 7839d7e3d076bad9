package com.heytap.nearx.cloudconfig.api

/** Loads configs and reports each stored one ([onConfigResult]) or a failed load. */
interface ConfigLoader<T> {
    fun onConfigResult(result: T)

    /**
     * Receives the throwable that ended a load.
     */
    fun onLoadFailure(t: Throwable)
}
