package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.CloudConfigCtrl

/** Gives the config server's address that update checks go to. */
interface AreaHost {
    val host: String

    /** Called once when the instance starts. */
    fun initialize(cloudConfig: CloudConfigCtrl)
}
