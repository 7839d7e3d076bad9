/*
 * Reads the TAP-APP-CONF-VER response header, expected as a product key and a version joined by a
 * colon, and tells the cloud config controller about the new version only when the key equals this
 * listener's product id.
 */
package com.heytap.okhttp.support

import httpdns.core.api.ResponseHeaderInterceptor
import net.httpdns.core.util.StringUtils
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * 监听来自服务端的配置版本号
 */
class ConfVersionHeaderListener(
    private val cloudConfig: CloudConfigCtrl,
    val center: HeyCenter,
    private val productId: String
) : ResponseHeaderInterceptor {
    override fun handleResponseHeader(url: String, headerGet: (key: String) -> String?) {
        headerGet("TAP-APP-CONF-VER")?.also {
            val keyValue = it.split(":")
            // A value with no colon is ignored, and segments after the second are dropped, so
            // "p1:7:x" still gives key "p1" and version 7.
            if (keyValue.size >= 2) {
                val key = keyValue.first()
                // A version that is not an integer makes toIntOrNull return null, which is passed
                // to orZero before notifying.
                val configVersion = StringUtils.orZero(keyValue[1].toIntOrNull()) // 服务端会返回int型
                if (key == productId) {
                    cloudConfig.notifyProductUpdated(configVersion)
                }
            }
        }
    }
}
