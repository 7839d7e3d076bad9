package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.adapter.CountryCodeParameterHandler
import com.heytap.nearx.cloudconfig.adapter.DynamicAreaAdapter

/**
 * Wires region support into a controller and delegates the host lookup to a DynamicAreaHost. On
 * initialize it registers the country-code annotation parser, puts DynamicAreaAdapter first among
 * the call adapters, and then initializes the dynamic host.
 */
class RegionSource : AreaHost {

    companion object SystemRegionCompanion {
        private val regionMarkKeyBytes = byteArrayOf(111, 112, 112, 111)
        /**
         * Both property names are built from regionMarkKeyBytes when the class loads; this class
         * does not read them itself.
         */
        val regionProp: String = "persist.sys.${String(regionMarkKeyBytes)}.region"
        val regionMarkProp: String = "ro.${String(regionMarkKeyBytes)}.regionmark"

    }

    private val dynamicHost: DynamicAreaHost = DynamicAreaHost()

    override fun initialize(cloudConfig: CloudConfigCtrl) {
        cloudConfig.registerAnnotationParser(CountryCodeParameterHandler.factory)
        // Index 0 puts this adapter ahead of every other factory, so nextCallAdapter tries it
        // first.
        cloudConfig.addEntityAdapterFactory(0, DynamicAreaAdapter.factory)
        dynamicHost.initialize(cloudConfig)
    }

    /**
     * Each read goes to DynamicAreaHost's getter, which may resolve again.
     */
    override val host: String
        get() = dynamicHost.host
}
