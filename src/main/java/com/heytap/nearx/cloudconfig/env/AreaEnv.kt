package com.heytap.nearx.cloudconfig.env

import com.heytap.env.TestEnv

/**
 * The config servers' base URLs; this build knows no real host: they come from the test-environment
 * settings, an area's own from the system property "cloudconfig.url.<area>" where one is set.
 */
object AreaEnv {
    /**
     * The region is lowercased for the property name, so "CN" reads "cloudconfig.url.cn".
     */
    fun configUrl(region: String): String = System.getProperty("cloudconfig.url.${region.lowercase()}") ?: TestEnv.cloudConfigUrl()

    fun cnUrl(): String = configUrl("CN")
}
