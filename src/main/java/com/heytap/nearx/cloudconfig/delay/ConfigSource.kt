/*
 * Declares a config source that also handles exceptions and config callbacks, and turns a
 * ConfigItem into a ConfigRequest when asked to fetch it.
 */
package com.heytap.nearx.cloudconfig.delay

import com.heytap.nearx.cloudconfig.api.ConfigCallback
import com.heytap.nearx.cloudconfig.api.ExceptionHandler
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.trace.ConfigRequest

interface ConfigSource : ExceptionHandler, ConfigCallback {

    /**
     * 根据configBean拉取相应配置项信息
     * @param configItem
     */
    fun fetchConfig(configItem: ConfigItem): ConfigRequest

}
