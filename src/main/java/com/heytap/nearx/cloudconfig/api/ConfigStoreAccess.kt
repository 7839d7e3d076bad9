package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.bean.ConfigBean

/** The traces of one product's configs, and the listeners of their life. */
interface ConfigStoreAccess {
    fun getOrCreateTrace(configId: String): ConfigBean

    fun registerConfigListener(listener: ConfigListener)
}
