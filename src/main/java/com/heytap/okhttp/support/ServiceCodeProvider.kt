/*
 * Maps a cloud config service class to the config code it reads: the IPv6 and app trace codes come
 * from the configs passed in, and the retry and route codes come from OkHttpInitializer. Every
 * result carries -1 as its second value, and any other class gets an empty code.
 */
package com.heytap.okhttp.support

import app.trace.AppTraceConfig
import com.heytap.ipswitcher.config.Ipv6ConfigService
import com.heytap.nearx.cloudconfig.api.ServiceFilter
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp.trace.AppTraceService
import com.heytap.nearx.tap.RetryConfigService
import com.heytap.nearx.tap.RouteConfigService

/**
 * 记录服务标识
 */
class ServiceCodeProvider(
    private val ipv6Config: IPv6Config,
    private val appTraceConfig: AppTraceConfig
) : ServiceFilter {
    override fun serviceCode(service: Class<*>): Pair<String, Int> {
        return when {
            service == Ipv6ConfigService::class.java -> Pair(ipv6Config.ipv6ConfigCode, -1)
            service == AppTraceService::class.java -> Pair(appTraceConfig.traceConfigCode, -1)
            service == RetryConfigService::class.java -> Pair(OkHttpInitializer.retryConfigCode(), -1)
            service == RouteConfigService::class.java -> Pair(OkHttpInitializer.routeConfigCode(), -1)
            else -> Pair("", -1)
        }
    }
}
