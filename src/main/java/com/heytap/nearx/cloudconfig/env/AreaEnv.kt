package com.heytap.nearx.cloudconfig.env

import com.heytap.env.TestEnv

/** The config servers' base URLs; this build knows no real host: they come from the test-environment settings. */
object AreaEnv {
    fun configUrl(region: String): String = TestEnv.cloudConfigUrl()

    fun cnUrl(): String = TestEnv.cloudConfigUrl()
}
