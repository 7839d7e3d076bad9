package com.heytap.nearx.cloudconfig.api

/** Receives the errors of config loads and update checks. */
interface ExceptionHandler {
    /**
     * msg names the load or check that failed; throwable is the cause.
     */
    fun onException(msg: String, throwable: Throwable)
}
