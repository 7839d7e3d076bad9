/*
 * Loads, tracks and refreshes cloud configuration for one product. Bundled data sources are parsed
 * and checked against a signature key, then written into database, file or patch stores depending
 * on their config type. Configs already stored locally are reread and handed to a caller's
 * callback. A shared ConfigStateManager records each stage: build, hard-coded load, caching and
 * failure. An UpdateChecker requests remote updates and clears pending entries as results arrive;
 * it is built lazily, and only when an AreaHost service is registered.
 */
package com.heytap.nearx.cloudconfig.delay

import android.content.Context
import com.heytap.env.TestEnv
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.api.ConfigLoader
import com.heytap.nearx.cloudconfig.api.DataSource
import com.heytap.nearx.cloudconfig.adapter.ConfigStateManager
import com.heytap.nearx.cloudconfig.bean.ConfigInfo
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.params.MatchConditions
import com.heytap.nearx.cloudconfig.delay.store.ConfigPatchTask
import com.heytap.nearx.cloudconfig.delay.store.ConfigPolicy
import com.heytap.nearx.cloudconfig.delay.store.ConfigStreamLoader
import com.heytap.nearx.cloudconfig.delay.store.DatabaseConfigStore
import com.heytap.nearx.cloudconfig.delay.store.FileConfigStore
import com.heytap.nearx.cloudconfig.retry.RetryPolicy
import com.heytap.nearx.cloudconfig.retry.DefaultRetryPolicy
import com.heytap.nearx.cloudconfig.trace.ConfigRequest
import com.heytap.nearx.cloudconfig.utils.CloudLog
import java.io.ByteArrayInputStream
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Acts both as the loader that turns config items into requests and as the source that receives
 * results, exceptions and load failures; instances come only from create.
 */
class CloudConfigTask private constructor(
    private val controller: CloudConfigCtrl,
    private val productId: String,
    private val statisticRatio: Int,
    private val dirConfig: DirConfig,
    private val matchConditions: MatchConditions
) : ConfigLoader<ConfigInfo>, ConfigSource {

    /**
     * track config state
     */
    val stateManager = ConfigStateManager(this, dirConfig, controller.logger)

    /**
     * 配置更新的监听器
     * 仅在存在 AreaHost 时才进行初始化
     */
    private val updateChecker: UpdateChecker? by lazy {
        // Built on first access only. A missing HttpClient or RetryPolicy service falls back to a
        // default, but a missing AreaHost makes the whole checker null.
        val httpClient: HttpClient = controller.getService(HttpClient::class.java) ?: HttpClient.defaultClient()
        val areaHost = controller.getService(AreaHost::class.java)
        val retryPolicy =
            controller.getService(RetryPolicy::class.java) ?: DefaultRetryPolicy()
        // The same httpClient is shared by the checker and its CheckUpdateRequester, so both talk
        // through one client.
        areaHost?.let { host ->
            UpdateChecker(
                dirConfig,
                controller,
                stateManager,
                httpClient,
                areaHost = host,
                retryPolicy = retryPolicy,
                checkUpdateRequester = CheckUpdateRequester(
                    httpClient,
                    controller,
                    productId,
                    matchConditions
                ),
                signatureKey = signatureKey(),
                configSource = this
            )
        }
    }

    /**
     * config version of upgrade
     */
    private var version: Int = dirConfig.productVersion()

    /**
     * track config state
     */
    private fun trace(configId: String) = stateManager.getOrCreateTrace(configId)

    /**
     * Converts any message with toString, so callers can pass exceptions or result objects
     * directly.
     */
    private fun log(msg: Any, tag: String = "DataSource") {
        controller.logger.info(tag, msg.toString())
    }

    private fun loadLocalConfigs(
        @Suppress("UNUSED_PARAMETER") context: Context,
        localConfigs: List<DataSource>
    ): List<ConfigInfo> {
        // Collects the ConfigInfo of each source that unpacked successfully, in source order.
        val entities = CopyOnWriteArrayList<ConfigInfo>()
        for (source in localConfigs) {
            try {
                // Each source is handled in its own try block, so one failing source is reported
                // and the loop moves on to the next.
                val bytesData = source.load()
                val bais = ByteArrayInputStream(bytesData)
                val sigkey = signatureKey()

                // The lambda lets the loader fetch or create the state trace for each config id it
                // meets while parsing.
                val configLoadResult = ConfigStreamLoader(dirConfig, bais, sigkey) {
                    trace(it)
                }.getData()


                // Only a result flagged as compressed is stored; any other result is logged as a
                // failed file check and left out of the returned list.
                if (configLoadResult.isCompressed) {
                    val info = configLoadResult.configInfo!!

                    // 1: database, 2: file, 3: zip
                    when (info.configType) {
                        // Type 1 is copied into the database directory.
                        1 -> {
                            log(
                                "Local unzip ConfigItem[${configLoadResult.configInfo?.configId}] " +
                                        "and copy to database dir: $configLoadResult", "Asset"
                            )
                            DatabaseConfigStore(dirConfig, configLoadResult, null).loadConfig()
                        }
                        // Type 2 is copied into the file directory.
                        2 -> {
                            log(
                                "Local unzip ConfigItem[${configLoadResult.configInfo?.configId}] " +
                                        "and copy to file dir: $configLoadResult", "Asset"
                            )
                            FileConfigStore(dirConfig, configLoadResult, null).loadConfig()
                        }
                        // Type 3 is applied as a patch into the zip directory.
                        3 -> {
                            log(
                                "Local unzip ConfigItem[${configLoadResult.configInfo?.configId}] " +
                                        "and copy to ZipFile dir: $configLoadResult", "Asset"
                            )
                            ConfigPatchTask(dirConfig, configLoadResult, null).execute()
                        }
                    }
                    // Added even when configType matches none of 1, 2 or 3, in which case nothing
                    // is written to disk.
                    entities.add(configLoadResult.configInfo!!)
                } else {
                    log(
                        "Local ConfigItem[${configLoadResult.configInfo?.configId}] " +
                                ",$configLoadResult taskName:LocalSourceCloudTask checkFileFailed",
                        "Asset"
                    )
                }
            } catch (e: Exception) {
                log("copy default assetConfigs failed: $e", "Asset")
                // Uses the exception message when present, otherwise a fixed fallback text.
                controller.handleException(e.message ?: "copy default assetConfigs failed: ", e)
            }
        }
        return entities
    }

    private fun refreshLocalConfigs(): List<ConfigInfo> {
        log("start checkout local configFiles and do merge when duplicated.", "DataSource")
        // Any failure while reading stored configs yields an empty list, so loadConfigs still
        // invokes its callback.
        val pairs = try {
            dirConfig.getLocalConfigs()
        } catch (e: Exception) {
            log("checkUpdateRequest failed, reason is $e", tag = "Request")
            controller.handleException(e.message ?: "", e)
            CopyOnWriteArrayList<ConfigInfo>()
        }
        log("refresh local configs and newConfigList is $pairs", "DataSource")
        return pairs
    }

    /**
     * Debug builds verify against the TestEnv key; other builds use the fixed string below.
     */
    private fun signatureKey() = if (controller.isDebug()) TestEnv.cloudConfigSignatureKey()
    else "3059301306072a8648ce3d020106082a8648ce3d0301070342000458cb8f2f16eb356643b9bc7b7251091dc62d40bebe6daedc0572f93faaeeaa30d0972756dae4e181a450e195e3c41aecdafdcb9bfef9739427edeb5eec8d39da"

    override fun fetchConfig(configItem: ConfigItem): ConfigRequest {
        // Config id, version and data version must all be set on the item; a null throws
        // NullPointerException here.
        val configId = configItem.getConfigId()!!
        val version = configItem.getVersion()!!
        val dataVersion = configItem.getDataVersion()!!
        return ConfigRequest.create(
            statisticRatio,
            productId,
            configId,
            version,
            dataVersion,
            matchConditions.deviceId,
            matchConditions.region,
            controller,
            stateManager
        ) {
            // Messages from the request are logged under the TASK tag.
            log(it, "TASK")
        }
    }

    override fun recordEvent(
        context: Context,
        categoryId: String,
        eventId: String,
        map: Map<String, String>
    ) {
        controller.recordCustomEvent(context, categoryId, eventId, map)
    }

    fun checkUpdate(
        context: Context, configId: String,
        isInit: Boolean
    ) {
        // Does nothing when the check interval for this id is still positive or the default policy
        // blocks the id.
        if (dirConfig.checkInterval(configId) <= 0 && !ConfigPolicy.default()
                .isBlocked(configId)
        ) {
            // Outside init, an expired interval is reported as a load failure with code -4 instead
            // of triggering a request.
            if (!isInit) {
                stateManager.onConfigLoadFailed(0,
                    configId, -4,
                    IllegalStateException("request configs failed [timeInterval or network Useless] when checking update.."))
                return
            }
            // During init, the request is skipped only when skipInitRequest is set and dirConfig
            // already holds at least one config. Otherwise a non-forced update is run for just
            // this id.
            if (controller.skipInitRequest && dirConfig.getCount() != 0) {
                CloudLog.log("InitCheckUpdate", "本地存在配置并且已有网关，初始化不进行请求更新")
            } else {
                controller.forceUpdate(false, listOf(configId))
            }
        }
    }

    fun loadConfigs(
        context: Context,
        localConfigs: List<DataSource>,
        defaultConfigs: List<String>,
        callback: (List<ConfigInfo>, () -> Unit) -> Unit
    ) {
        // Order matters: default ids are registered first, then hard-coded assets are unpacked and
        // recorded, then the stored configs are reread, so the reread list includes what the
        // assets just wrote.
        stateManager.onConfigBuild(defaultConfigs)
        val localData = loadLocalConfigs(context, localConfigs)
        stateManager.onHardCodeLoaded(localData)
        val list = refreshLocalConfigs()
        // The callback gets the refreshed list plus a function that marks that same list as
        // cached; the caller decides when to invoke it.
        callback(list) {
            stateManager.onConfigCached(list)
        }
    }

    override fun onConfigResult(result: ConfigInfo) {
        // 仅在监听器存在时才检查更新
        updateChecker?.removePendingConfig(result.configId, result.configType, result.version)
    }


    fun reportStatus(configId: String, configType: Int, dataVersion: Int) {
        controller.onConfigChecked(configType, configId, dataVersion)
    }

    override fun onException(msg: String, throwable: Throwable) {
        controller.handleException(msg, throwable)
    }

    override fun onLoadFailure(t: Throwable) {
        log("on config Data loaded failure: $t")
    }

    /**
     * Registers ids the same way loadConfigs does, without loading any data.
     */
    fun setDefaultConfigs(configList: List<String>) {
        stateManager.onConfigBuild(configList)
    }

    fun isConfigUpdated(context: Context, keyList: List<String>): Boolean {
        // 过滤配置列表
        val list = keyList.intersect(stateManager.getConfigIds())
        // Only ids known to the state manager are checked. For example, keys [a, x] with known ids
        // [a, b] leave [a]; with no overlap the result is false and no request is made.
        if (list.isEmpty()) {
            return false
        }
        // A missing checker also gives false.
        return updateChecker?.requestUpdate(context, productId, list.toList())
            ?: false
    }

    /**
     * 对所有配置上报请求失败
     */
    @Synchronized
    fun failPendingRequests() {
        // Every known id, whether pending or not, gets a -4 failure; @Synchronized keeps
        // concurrent calls on this instance from interleaving.
        for (key in stateManager.getConfigIds()) {
            stateManager.onConfigLoadFailed(0, key,
                -4,
                IllegalStateException("request configs failed [timeInterval or network Useless] when checking update..")
            )
        }
    }

    companion object {
        fun create(
            controller: CloudConfigCtrl,
            productId: String,
            statisticRatio: Int,
            dirConfig: DirConfig,
            matchConditions: MatchConditions
        ): CloudConfigTask {
            // The only way to build an instance, since the constructor is private.
            return CloudConfigTask(controller, productId, statisticRatio, dirConfig, matchConditions)
        }
    }
}
