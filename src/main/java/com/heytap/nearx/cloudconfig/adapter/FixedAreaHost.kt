package com.heytap.nearx.cloudconfig.adapter

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.AreaHost

/** An area host with one fixed address: the check-update URL, or a server base URL. */
class FixedAreaHost(override val host: String) : AreaHost {
    override fun initialize(cloudConfig: CloudConfigCtrl) {
        // Only logs; the host is fixed at construction.
        cloudConfig.logger.debug("AreaHost", "config server at $host")
    }
}
