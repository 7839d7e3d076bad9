package com.heytap.nearx.tap

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.concurrent.ConcurrentHashMap

/** The route config's service (its config id: OkHttpInitializer.routeConfigCode()). */
interface RouteConfigService

/** A product's route config: attached, it is the center's component, read from the product's cloud config. */
class RouteConfigProvider private constructor(val productId: String) {
    @Volatile
    var cloudConfig: CloudConfigCtrl? = null
        private set

    fun attach(cloudConfig: CloudConfigCtrl, center: HeyCenter) {
        // Set before registering, so a provider fetched from the center already has its cloud
        // config.
        this.cloudConfig = cloudConfig
        center.regComponent(RouteConfigProvider::class.java, this)
    }

    companion object {
        private val providers = ConcurrentHashMap<String, RouteConfigProvider>()

        /**
         * One provider per product id: getOrPut on the concurrent map hands every caller of an id
         * the same stored instance, even when calls race.
         */
        fun get(productId: String): RouteConfigProvider = providers.getOrPut(productId) { RouteConfigProvider(productId) }
    }
}
