package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.adapter.FixedAreaHost
import com.heytap.nearx.cloudconfig.env.AreaEnv

/** The server region of a release instance that is given no area host. */
enum class Region {
    CN;

    /**
     * The region's name picks the config URL from AreaEnv, and the host stays fixed to it.
     */
    fun areaHost(): AreaHost = FixedAreaHost(AreaEnv.configUrl(name))
}
