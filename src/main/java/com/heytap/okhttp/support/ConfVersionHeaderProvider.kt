package com.heytap.okhttp.support

import base.net.common.api.RequestHeaderProvider
import base.net.common.util.ValueUtil
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.tap.GslbInfo

/**
 * 增加configId的版本和productId
 */
class ConfVersionHeaderProvider(
    private val cloudConfig: CloudConfigCtrl
) : RequestHeaderProvider {
    /**
     * The configuration version is sent in the same "key:version" form that the response listener
     * parses, so both sides must change together.
     */
    override fun provideHeaders(url: String): Map<String, String> {
        val (key, version) = cloudConfig.getConfigIdAndVersion()
        return mapOf(
            "TAP-APP-CONF-VER" to ValueUtil.toHeaderValue("$key:${version.toInt()}"),
            "GSLB-OKHTTP" to GslbInfo.headerValue()
        )
    }
}
