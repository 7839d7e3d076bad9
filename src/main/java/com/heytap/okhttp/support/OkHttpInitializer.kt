package com.heytap.okhttp.support

import base.net.common.api.NetRequestHandler
import base.net.common.util.NetworkUtil
import com.heytap.ipswitcher.config.Ipv6ConfigService
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.trace.AppTraceService
import com.heytap.nearx.tap.RetryConfigService
import com.heytap.nearx.tap.RouteConfigService
import com.heytap.nearx.taphttp.core.HeyCenter

/** The cloud config of the network SDK's own configs (IPv6, app trace, retry, route). */
object OkHttpInitializer {
    fun retryConfigCode(): String = "okhttp_retry_config"

    fun routeConfigCode(): String = "okhttp_route_config"

    /**
     * Builds (or gets) the cloud config of [config]'s product, with the configs of the features its
     * flags turn on and its requests made by the client that registered itself with [center], and
     * hooks its config version into the center's requests and responses; null without a product id.
     */
    fun initCloudConfig(center: HeyCenter, config: HeyConfig): CloudConfigCtrl? {
        // A blank product id, empty or whitespace only, builds nothing and adds no header hooks.
        if (config.cloudProductId.isBlank()) return null
        // Uses the application context when there is one, since it lives as long as the process.
        NetworkUtil.context = config.context.applicationContext ?: config.context
        // The IPv6 and trace configs are left out when their feature is off; the retry and route
        // configs are always registered.
        val services = listOfNotNull(
            Ipv6ConfigService::class.java.takeIf { config.iPv6Config.useIpv6Switcher },
            AppTraceService::class.java.takeIf { config.appTraceConfig.enableTrace },
            RetryConfigService::class.java,
            RouteConfigService::class.java,
        )
        val builder = CloudConfigCtrl.Builder()
            .setProductId(config.cloudProductId)
            .setApiEnv(config.cloudEnv)
            .setDefaultConfigs(ServiceCodeProvider(config.iPv6Config, config.appTraceConfig), *services.toTypedArray())
            .setNetworkCallback(NetworkAvailabilityChecker())
            .setExceptionHandler(ErrorLogForwarder(center))
            .setStatisticHandler(StatEventRecorder(config.statConfig))
        // Without a request handler registered before this call, the builder keeps its own client.
        center.getComponent(NetRequestHandler::class.java)?.let { builder.setHttpClient(DelegatingHttpClient(it)) }
        val cloudConfig = builder.build(config.context)
        // The hooks are added on every call, so initializing twice with one center adds them
        // twice.
        center.addRequestHeaderHandle(ConfVersionHeaderProvider(cloudConfig))
        center.addResponseHeaderInterceptors(ConfVersionHeaderListener(cloudConfig, center, config.cloudProductId))
        return cloudConfig
    }
}
