/*
 * Builds the headers added to outgoing requests: the cloud config product key and version as
 * "key:version" under TAP-APP-CONF-VER (the format the response listener splits on the colon),
 * plus a GSLB-OKHTTP value.
 */
package com.heytap.okhttp.support

import httpdns.core.api.RequestHeaderHandler
import net.httpdns.core.util.StringUtils
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.tap.GslbInfo

/**
 * 增加configId的版本和productId
 */
class ConfVersionHeaderProvider(
    private val cloudConfig: CloudConfigCtrl
) : RequestHeaderHandler {
    override fun handleRequestHeader(url: String): Map<String, String> {
        val (key, version) = cloudConfig.productVersion()
        return mapOf(
            "TAP-APP-CONF-VER" to StringUtils.toHeaderValue("$key:${version.toInt()}"),
            "GSLB-OKHTTP" to GslbInfo.headerValue()
        )
    }
}
