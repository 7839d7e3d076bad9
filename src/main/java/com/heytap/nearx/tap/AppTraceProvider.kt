package com.heytap.nearx.tap

import app.trace.AppTraceInterceptor
import app.trace.TraceSettings
import base.net.common.api.NetRequestHandler
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.okhttp.trace.AppTraceService
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import common.log.core.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * The app trace of one product; attached to the cloud config that serves its AppTraceService config,
 * it runs the center's NetRequestHandler through an [AppTraceInterceptor] sampling as that config says
 * (none while it names no ratio), its segments going to the center's StatisticCallback.
 */
class AppTraceProvider private constructor(val productId: String, private val logger: Logger) {
    @Volatile
    var cloudConfig: CloudConfigCtrl? = null
        private set

    fun attach(cloudConfig: CloudConfigCtrl, center: HeyCenter) {
        // Each attach replaces the cloud config kept here.
        this.cloudConfig = cloudConfig
        // The service is made once, but the ratio is read on each use, so config updates apply
        // without attaching again.
        val service = cloudConfig.create(AppTraceService::class.java)
        val settings = TraceSettings(center.context, { service.traceConfig()?.samplingRatio ?: 0 },
            center.getComponent(StatisticCallback::class.java), logger)
        val interceptor = AppTraceInterceptor(settings)
        // Nothing is wrapped when no handler is registered. Each attach wraps the handler
        // registered then, so a second attach wraps the first wrapper.
        center.getComponent(NetRequestHandler::class.java)?.let { handler ->
            center.regComponent(NetRequestHandler::class.java, NetRequestHandler { interceptor.intercept(it, "GET", handler::doRequest) })
        }
        logger.debug(TAG, "app trace of $productId attached to its cloud config")
    }

    companion object {
        private const val TAG = "AppTraceProvider"
        private val providers = ConcurrentHashMap<String, AppTraceProvider>()

        /**
         * One provider per product; the logger of a later get for the same product is not used.
         */
        fun get(productId: String, logger: Logger): AppTraceProvider = providers.getOrPut(productId) { AppTraceProvider(productId, logger) }
    }
}
