package com.heytap.nearx.cloudconfig.params

/** The app's match parameters sent with each update check; set them before building. */
class ConfigParamsBuilder {
    var region: String = ""
    var channel: String = ""
    var buildNumber: String = ""
    var versionCode: Int = 0
    val customParams: MutableMap<String, String> = LinkedHashMap()

    /**
     * The region is trimmed and uppercased, so " cn " and "CN" give one key.
     */
    fun buildKey(productId: String) = ConfigKey(productId, region.trim().uppercase())
}
