/*
 * Tracks the per-config load state for the cloud config client and forwards each lifecycle event
 * to its own listeners. Every event handler first creates or updates the ConfigBean for the config
 * id in configMap, except the load-failure handler, which only updates an existing one. It then
 * copies the listener list and notifies each listener, and some handlers finally report to the
 * CloudConfigTask callback. Ids marked preloaded by onConfigBuild are kept in preloadConfigIds,
 * and the other handlers read them to set each bean's preloaded flag. Versions are written to
 * DirConfig when a config is cached, and when an update arrives with a non-empty path.
 */
package com.heytap.nearx.cloudconfig.adapter

import common.log.core.Logger
import com.heytap.nearx.cloudconfig.api.ConfigListener
import com.heytap.nearx.cloudconfig.api.ConfigStoreAccess
import com.heytap.nearx.cloudconfig.bean.ConfigBean
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.ConfigUtils
import com.heytap.nearx.cloudconfig.delay.CloudConfigTask
import com.heytap.nearx.cloudconfig.delay.DirConfig
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Both listener and store: other code reaches beans through getOrCreateTrace and can register
 * further listeners that get each event after this class has updated its own state.
 */
class ConfigStateManager(
    private val callback: CloudConfigTask,
    private val dirConfig: DirConfig,
    private val logger: Logger
) : ConfigListener, ConfigStoreAccess {
    /**
     * Ids in the order they were first marked for preload, with no duplicates, because
     * onConfigBuild adds only ids not yet present.
     */
    private val preloadConfigIds = CopyOnWriteArrayList<String>()
    /**
     * One ConfigBean per config id, created lazily by whichever handler first sees that id.
     */
    private val configMap = ConcurrentHashMap<String, ConfigBean>()

    private fun logDebug(message: String) {
        logger.debug("ConfigState", message)
    }

    private fun logError(message: String) {
        logger.error("ConfigState", message)
    }

    /**
     * Returns the Trace of the config, creating it if it does not exist yet.
     */
    override fun getOrCreateTrace(configId: String): ConfigBean {
        // putIfAbsent decides a race between two callers: whichever bean is stored first is
        // returned to both, so callers never hold different beans for one id.
        var trace = configMap[configId]
        if (trace == null) {
            trace = ConfigBean(dirConfig, configId)
            logDebug("new Trace[$configId] is created.")
            val old = configMap.putIfAbsent(configId, trace)
            if (old != null) {
                trace = old
            }
        }
        return trace
    }

    fun getConfigIds(): List<String> {
        // Preloaded ids come first, followed by any other known ids in map order. For example,
        // preload [a] and map keys {a, b} give [a, b].
        return if (configMap.isNotEmpty()) {
            preloadConfigIds + configMap.keys.filter { value ->
                !preloadConfigIds.contains(value)
            }
        } else {
            preloadConfigIds
        }
    }

    private val configListeners = CopyOnWriteArrayList<ConfigListener>()

    override fun registerConfigListener(listener: ConfigListener) {
        configListeners.addIfAbsent(listener)
    }

    override fun onConfigBuild(configIdList: List<String>) {
        logDebug("onConfigBuild and preload.. $configIdList")
        if (configIdList.isNotEmpty()) {
            // The lock makes the contains-check and the addAll one step, so two concurrent builds
            // cannot add the same id twice.
            synchronized(preloadConfigIds) {
                val needPreloads = configIdList.filter {
                    !preloadConfigIds.contains(it)
                }

                needPreloads.forEach {
                    // Only beans that already exist are flagged here. Beans created later get the
                    // flag from preloadConfigIds in the other handlers.
                    configMap[it]?.preloaded = true
                }

                preloadConfigIds.addAll(needPreloads)
            }

            // The listeners get the full incoming list, including ids that were already preloaded,
            // over a copy of the listener list taken at this moment.
            configListeners.toList().forEach {
                it.onConfigBuild(configIdList)
            }
        }
    }

    override fun onHardCodeLoaded(configList: List<ConfigInfo>) {
        logDebug("on hardcoded Configs copied and preload.. $configList")
        // Hardcoded configs are marked cached but their state is left unchanged. Either a new bean
        // is created or the existing one is overwritten with type, version and preload flag.
        configList.forEach { info ->
            if (configMap[info.configId] == null) {
                configMap[info.configId] = ConfigBean(
                    dirConfig = dirConfig,
                    configId = info.configId,
                    type = info.configType,
                    version = info.version,
                    cached = true,
                    preloaded = preloadConfigIds.contains(info.configId)
                )
                logDebug("new Trace[${info.configId}] is create when onHardCodeLoaded....")
            } else {
                configMap[info.configId]!!.apply {
                    type = info.configType
                    version = info.version
                    cached = true
                    preloaded = preloadConfigIds.contains(info.configId)
                }
            }
        }
        configListeners.toList().forEach {
            it.onHardCodeLoaded(configList)
        }
    }

    override fun onConfigCached(configList: List<ConfigInfo>) {
        logDebug("onConfig cached .. $configList")
        configList.forEach { info ->
            dirConfig.setVersion(info.configId, info.version)
            if (configMap[info.configId] == null) {
                configMap[info.configId] = ConfigBean(
                    dirConfig,
                    configId = info.configId,
                    type = info.configType,
                    version = info.version,
                    preloaded = preloadConfigIds.contains(info.configId)
                )
                logDebug("new Trace[${info.configId}] is create when onCacheConfigLoaded....")
            } else {
                configMap[info.configId]!!.apply {
                    type = info.configType
                    version = info.version
                    preloaded = preloadConfigIds.contains(info.configId)
                }
            }

            // Runs for both new and existing beans, so every cached config ends with a path and
            // STATE_CACHED.
            configMap[info.configId]?.apply {
                path = dirConfig.configPath(info.configId, info.version, info.configType)
                state = ConfigUtils.STATE_CACHED
            }
        }

        configListeners.toList().forEach {
            it.onConfigCached(configList)
        }
    }

    override fun onNetworkChanged(networkType: String) {
        configListeners.toList().forEach {
            it.onNetworkChanged(networkType)
        }
    }

    override fun onConfigLoading(type: Int, configId: String, currentStep: Int) {
        if (configMap[configId] == null) {
            configMap[configId] = ConfigBean(dirConfig, configId)
            logDebug("new Trace[$configId] is create when onConfigLoading....")
        }

        configMap[configId]?.apply {
            step = currentStep
            // The step passed in is recorded together with a fixed state of 40.
            state = 40
        }
        configListeners.toList().forEach {
            it.onConfigLoading(type, configId, currentStep)
        }
    }

    override fun onConfigVersionChecking(configId: String) {
        if (configMap[configId] == null) {
            configMap[configId] = ConfigBean(dirConfig, configId, preloaded = preloadConfigIds.contains(configId))
            logDebug("new Trace[$configId] is create when onConfigVersionChecking....")
        }
        configMap[configId]?.apply {
            state = 10
        }
        configListeners.toList().forEach {
            it.onConfigVersionChecking(configId)
        }
    }

    override fun onConfigLoadFailed(type: Int, configId: String, currentStep: Int, throwable: Throwable?) {
        logError("onConfig loading failed.. [$configId, $type] -> $currentStep(message:$throwable)")
        // Unlike the other handlers, no bean is created here, so a failure for an unknown id only
        // notifies listeners and the callback.
        configMap[configId]?.apply {
            step = currentStep
            state = 200
        }
        configListeners.toList().forEach {
            it.onConfigLoadFailed(type, configId, currentStep, throwable)
        }
        // The callback always gets a throwable. When none is given, one is built that names the
        // step, for example "download failed, current step is 3".
        callback.onLoadFailure(throwable ?: IllegalStateException("download failed, current step is $currentStep"))
    }

    override fun onConfigUpdated(type: Int, configId: String, newVersion: Int, path: String) {
        logDebug("onConfigUpdated .. [$configId, $type, $newVersion] -> $path")
        // An empty path leaves the persisted version unchanged, although the bean below still
        // takes newVersion.
        if (path.isNotEmpty()) dirConfig.setVersion(configId, newVersion)
        if (configMap[configId] == null) {
            configMap[configId] = ConfigBean(dirConfig, configId)
            logDebug("new Trace[$configId] is create when onConfigUpdated....")
        }
        configMap[configId]?.apply {
            this.type = type
            this.path = path
            this.version = newVersion
            // Only a positive version counts as updated. For example, newVersion 0 gives state -8.
            state = if (newVersion > 0) ConfigUtils.STATE_UPDATED else -8
        }
        configListeners.toList().forEach {
            it.onConfigUpdated(type, configId, newVersion, path)
        }

        callback.onConfigResult(ConfigInfo(configId, type, newVersion))
    }

    override fun onConfigNewVersion(configType: Int, configId: String, version: Int) {
        if (configMap[configId] == null) {
            configMap[configId] = ConfigBean(dirConfig, configId)
            logDebug("new Trace[$configId] is create when onConfigNewVersion....")
        }
        // The new version number is passed to listeners and to reportStatus, but the bean keeps
        // its previous version.
        configMap[configId]?.apply {
            type = configType
            state = 20
        }

        configListeners.toList().forEach {
            it.onConfigNewVersion(configType, configId, version)
        }

        callback.reportStatus(configId, configType, version)
    }
}
