package com.heytap.nearx.okhttp.extension

import android.content.Context
import app.trace.AppTraceConfig
import base.net.common.api.NetworkDetectListener
import com.heytap.nearx.cloudconfig.CloudEnv
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.taphttp.statitics.HttpStatConfig

/**
 * The network SDK's settings for an HTTP client: the cloud-config product (and its env) that serves
 * the SDK's configs, the IPv6 switcher and app trace configs, statistics, network detection and the
 * exception collector.
 */
class HeyConfig @JvmOverloads constructor(
    val context: Context,
    val cloudProductId: String = "",
    val cloudEnv: CloudEnv = CloudEnv.RELEASE,
    val iPv6Config: IPv6Config = IPv6Config(),
    val appTraceConfig: AppTraceConfig = AppTraceConfig(false),
    val statConfig: HttpStatConfig = HttpStatConfig(),
    val enableNetDetect: Boolean = false,
    val detectListener: NetworkDetectListener? = null,
    val enableCollector: Boolean = false,
)
