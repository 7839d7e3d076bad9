package com.heytap.nearx.tap

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import common.log.core.Logger
import java.util.concurrent.ConcurrentHashMap

/** The app trace of one product; attached to the cloud config that serves its AppTraceService config. */
class AppTraceProvider private constructor(val productId: String, private val logger: Logger) {
    @Volatile
    var cloudConfig: CloudConfigCtrl? = null
        private set

    fun attach(cloudConfig: CloudConfigCtrl) {
        this.cloudConfig = cloudConfig
        logger.debug(TAG, "app trace of $productId attached to its cloud config")
    }

    companion object {
        private const val TAG = "AppTraceProvider"
        private val providers = ConcurrentHashMap<String, AppTraceProvider>()

        fun get(productId: String, logger: Logger): AppTraceProvider = providers.getOrPut(productId) { AppTraceProvider(productId, logger) }
    }
}
