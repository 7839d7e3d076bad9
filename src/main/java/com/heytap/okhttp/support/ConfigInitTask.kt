/*
 * Runs as a Runnable to set up cloud configuration and then attach optional network components to
 * the center. It first obtains the cloud config controller, then, guided by flags in the config,
 * sets up the IPv6 switcher, app tracing, network detection, retry and route configuration and the
 * exception collector. The components in these branches receive that same controller, and several
 * are registered on the center so other code can look them up by class.
 */
package com.heytap.okhttp.support

import common.log.core.Logger
import base.net.common.api.NetworkDetectListener
import base.net.ipv6.Ipv6Switcher
import com.heytap.nearx.http.detector.NetworkDetectorManager
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.util.NetworkDetectorFactory
import com.heytap.nearx.tap.AppTraceProvider
import com.heytap.nearx.tap.RetryConfig
import com.heytap.nearx.tap.RetryConfigProvider
import com.heytap.nearx.tap.RouteConfigProvider
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.TrackException

/**
 * 云控与组件初始化
 */
class ConfigInitTask(
    private val config: HeyConfig,
    private val center: HeyCenter,
    private val ipv6Switcher: Ipv6Switcher,
    private val logger: Logger
) : Runnable {
    override fun run() {
        // 初始化云控配置
        val cloudConfig = OkHttpInitializer.initCloudConfig(center, config)
        // This branch and the later ones that use cloudConfig!! need initCloudConfig to have
        // returned a controller; otherwise the unwrap throws a NullPointerException.
        if (config.iPv6Config.useIpv6Switcher) {
            ipv6Switcher.init(cloudConfig!!, center, config.cloudProductId)
        }
        if (config.appTraceConfig.enableTrace) {
            AppTraceProvider.get(config.cloudProductId, logger).attach(cloudConfig!!, center)
        }
        if (config.enableNetDetect) {
            // 如果服务不可用就让其不可用
            try {
                NetworkDetectorFactory.create(
                        config.context, config.cloudProductId, cloudConfig!!
                )
                        .let {
                            center.regComponent(NetworkDetectorManager::class.java, it)
                            // The detect listener is registered only after a detector was created,
                            // and only when one is configured.
                            config.detectListener?.let {
                                center.regComponent(
                                        NetworkDetectListener::class.java, it
                                )
                            }
                        }
            } catch (e: Throwable) {
            }
        }
        // Retry and route config both need a non-blank product id. The retry config is registered
        // on the center before it is attached, which is how RetryHelper later finds it through
        // getComponent.
        if (!config.cloudProductId.isBlank()) {
            RetryConfigProvider.get(config.cloudProductId)
                    .also { center.regComponent(RetryConfig::class.java, it) }.attach(cloudConfig!!)
        }
        if (!config.cloudProductId.isBlank()) {
            RouteConfigProvider.get(config.cloudProductId)
                    .attach(cloudConfig!!, center)
        }
        if (config.enableCollector) {
            TrackException.initExceptionProcess(config.context, HttpStatHelper.APP_CODE)
        }
    }

}
