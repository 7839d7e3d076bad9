package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.bean.ConfigInfo

/** The life of a product's configs: built, loaded locally, checked, downloaded, updated or failed. */
interface ConfigListener {
    /** The instance's default configs. */
    fun onConfigBuild(configIdList: List<String>) {}

    /** Configs copied from bundled or local sources. */
    fun onHardCodeLoaded(configList: List<ConfigInfo>) {}

    /** Configs found stored at start. */
    fun onConfigCached(configList: List<ConfigInfo>) {}

    /**
     * Every method has an empty default, so a listener overrides only what it needs.
     */
    fun onNetworkChanged(networkType: String) {}

    fun onConfigLoading(type: Int, configId: String, currentStep: Int) {}

    fun onConfigVersionChecking(configId: String) {}

    /**
     * throwable may be null.
     */
    fun onConfigLoadFailed(type: Int, configId: String, currentStep: Int, throwable: Throwable?) {}

    /** The config's new data is stored at [path] (a version of 0 or less: it was deleted). */
    fun onConfigUpdated(type: Int, configId: String, newVersion: Int, path: String) {}

    fun onConfigNewVersion(configType: Int, configId: String, version: Int) {}
}
