package app.httpdns.core.api

import com.heytap.nearx.taphttp.core.HeyCenter
import common.net.base.plugin.EventPlugin

/** A plugin of a [HeyCenter]: attached to the center it adds its parts (lookup interceptors, ...) to. */
interface HeyPlugin : EventPlugin {
    /**
     * Called with the center the plugin joins, so it can add its parts there.
     */
    fun attach(heytapCenter: HeyCenter)
}
