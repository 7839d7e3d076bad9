package com.heytap.nearx.cloudconfig.utils

import common.log.core.Logger

/** The cloud config's log, written through the [Logger] set by the config's builder. */
object CloudLog {
    @Volatile
    private var logger = Logger(tag = "CloudConfig")

    /**
     * Every later log call, on any thread, goes to this logger.
     */
    fun setLogger(logger: Logger) {
        this.logger = logger
    }

    fun log(tag: String, message: String) = logger.debug(tag, message)

    fun error(tag: String, message: String) = logger.error(tag, message)
}
