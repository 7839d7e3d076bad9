package com.heytap.nearx.cloudconfig.trace

/**
 * Progress of one config's load: the last [step] reached (2 unpacking, 3 checking, 4 stored at
 * [path]) and the [error] that stopped it, if any.
 */
class ConfigRequest {
    @Volatile
    var step = 0
        private set

    @Volatile
    var path = ""
        private set

    @Volatile
    var error: Throwable? = null
        private set

    fun reportStep(step: Int, path: String = "") {
        this.step = step
        if (path.isNotEmpty()) this.path = path
    }

    fun reportError(e: Throwable) {
        error = e
    }
}
