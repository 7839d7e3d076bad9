package com.heytap.nearx.taphttp.statitics

import common.log.core.Logger

/**
 * The network SDK's statistics; an HTTP DNS request's outcome is written to the logger.
 */
class HttpStatHelper(private val logger: Logger?) {
    fun reportHttpDns(
        isSuccess: Boolean,
        action: String,
        host: String,
        region: String,
        adg: String,
        aug: String,
        msg: String?,
    ) {
        logger?.debug(TAG, "httpdns ${if (isSuccess) "success" else "failure"} $action host:$host region:$region adg:$adg aug:$aug msg:$msg")
    }

    private companion object {
        const val TAG = "HttpStatHelper"
    }
}
