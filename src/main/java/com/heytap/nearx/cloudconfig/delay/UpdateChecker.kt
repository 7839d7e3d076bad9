/*
 * Checks a remote endpoint for newer versions of requested config ids, then downloads, stores and
 * reports each result to a ConfigListener. requestUpdate posts work to TaskDispatcher, which
 * builds ConfigRequest entries carrying local versions and calls checkUpdate. checkUpdate sends
 * the request through CheckUpdateRequester and validates the response against the request.
 * handleConfigItems then compares server and local versions for each item, and downloadItem
 * fetches the payload and hands it to a file, database or patch store according to its type.
 * Shared state covers ids being checked, pending download ids, and statusCodes, which downloads
 * fill and checkUpdate reads then clears to choose the dirConfig status. Failures reach the
 * listener as onConfigLoadFailed calls with negative codes instead of exceptions.
 */
package com.heytap.nearx.cloudconfig.delay

import android.content.Context
import common.log.core.Logger
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.api.ConfigListener
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.ConfigRequest
import com.heytap.nearx.cloudconfig.params.DeviceInfo
import com.heytap.nearx.cloudconfig.delay.store.ConfigPatchTask
import com.heytap.nearx.cloudconfig.delay.store.DatabaseConfigStore
import com.heytap.nearx.cloudconfig.delay.store.DownloadTask
import com.heytap.nearx.cloudconfig.delay.store.FileConfigStore
import com.heytap.nearx.cloudconfig.task.TaskDispatcher
import com.heytap.nearx.cloudconfig.retry.RetryPolicy
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Decouple the application back-end configuration from the front-end request and update logic, including network request, asynchronous processing, and state listening and callback
 */
internal class UpdateChecker(
    private val dirConfig: DirConfig,
    private val controller: CloudConfigCtrl,
    private val stateListener: ConfigListener,
    private val httpClient: HttpClient,
    private val areaHost: AreaHost,
    private val retryPolicy: RetryPolicy,
    private val checkUpdateRequester: CheckUpdateRequester,
    private val signatureKey: String,
    private val configSource: ConfigSource
) {
    /**
     * Ids that handleConfigItems has started downloading. They are added under lock and removed by
     * removePendingConfig.
     */
    private val pendingConfigIds = CopyOnWriteArrayList<String>()
    /**
     * Zero-length array used only as a monitor that guards pendingConfigIds.
     */
    private val lock = ByteArray(0)
    private val logger: Logger = controller.logger
    /**
     * Ids with a check request in flight. checkUpdate skips any id already here, so overlapping
     * rounds never request the same id twice.
     */
    private val checkingIds = CopyOnWriteArraySet<String?>()
    /**
     * Network markers from downloadItem: 1 when a WIFI-only item was skipped or failed on WIFI, 0
     * when a failure happened while the network type was UNKNOWN. checkUpdate reads and clears
     * them after a partial download.
     */
    private val statusCodes = CopyOnWriteArrayList<Int>()

    /**
     * The local version is sent with each request and compared with the server version of each
     * item.
     */
    private fun getLocalVersion(key: String): Int = dirConfig.findVersion(key)

    /**
     * Runs one check round on the calling thread: it claims unclaimed ids, requests versions,
     * validates the reply and either downloads items or reports failure. Any Exception, including
     * one from the requester, is logged and passed to configSource.onException instead of
     * propagating.
     */
    private fun checkUpdate(context: Context, requestConfigList: List<ConfigRequest>, productId: String) {
        try {
            val configKeyList: MutableList<ConfigRequest>
            // The filter and the add happen under one lock so another round cannot claim the same
            // id between them. If every id is already being checked, the round returns without a
            // request.
            synchronized(checkingIds) {
                configKeyList = ArrayList<ConfigRequest>()
                for (config in requestConfigList) {
                    if (!checkingIds.contains(config.configId)) {
                        configKeyList.add(config)
                    }
                }
                if (configKeyList.isEmpty()) return
                checkingIds.addAll(configKeyList.map { key ->
                    stateListener.onConfigVersionChecking(key.configId.toString())
                    key.configId
                })
            }
            logValue("will checking $configKeyList", "Request")
            val host = areaHost.host
            // A host already containing the v2 checkUpdate path is used as is; otherwise the
            // product id and path are appended. For example, host "h/" and product "p" give
            // "h/p/checkUpdate".
            val realHost = if (host.contains("/v2/checkUpdate")) {
                host
            } else {
                "${host.trimEnd('/')}/$productId/checkUpdate"
            }
            val response = try {
                checkUpdateRequester.checkUpdate(realHost, configKeyList, dirConfig.productVersion())
            } finally {
                // Claimed ids are released in finally, so a failing request does not block later
                // checks of the same ids.
                synchronized(checkingIds) { checkingIds.removeAll(configKeyList.map { it.configId }) }
            }
            // A false result means validateResponse has already reported an id missing from the
            // response, so nothing more is done.
            if (validateResponse(configKeyList, response)) {
                // Any code other than 200, null included, counts as a request failure for every
                // requested id.
                if (response.getCode() == null || response.getCode() != 200) {
                    logValue("request failed, errorCode is ${response.getCode()}. please check network , request params or server response", "Request")
                    reportRequestError(configKeyList)
                } else if (!response.getItems().isNullOrEmpty()) {
                    if (response.getMaxVersion() != null && response.getMaxVersion()!! > 0) {
                        // Only a full success stores maxVersion as the directory version, sets
                        // status -1 and resets retry. A partial success keeps the old version, so
                        // the next check asks again.
                        if (handleConfigItems(context, response.getItems()!!, productId)) {
                            dirConfig.setVersion(response.getMaxVersion()!!)
                            dirConfig.setStatus(-1)
                            retryPolicy.resetRetry()
                        } else {
                            // Status 1 wins if any download recorded marker 1, otherwise 0; for
                            // example, markers [0, 1] give status 1.
                            if (statusCodes.contains(1)) {
                                dirConfig.setStatus(1)
                            } else {
                                dirConfig.setStatus(0)
                            }
                            statusCodes.clear()
                            // The check time is recorded except when status is 1 on the first
                            // check.
                            if (dirConfig.getStatus() != 1 || !dirConfig.isFirstCheck()) {
                                retryPolicy.recordCheckTime(System.currentTimeMillis().toString())
                            }
                        }
                        // flush persists the version and status changes in both outcomes.
                        dirConfig.flush()
                        return
                    }
                    logValue("unavailable checkUpdate Request, maxVersion is 0", "Request")
                    // When maxVersion is missing or not positive, nothing is downloaded, and each
                    // item with version 0 or below is reported with code -2.
                    response.getItems()!!.filter {
                        it.getVersion()!! <= 0
                    }.forEach {
                        reportConfigError(it.getConfigId()!!, it.getType())
                    }
                } else {
                    logValue("config update list is empty, need not to pull new configs", "Request")
                    reportRequestError(configKeyList)
                    // Even with no items, a positive maxVersion is still stored as the directory
                    // version.
                    response.getMaxVersion()?.takeIf { it > 0 }?.also { dirConfig.setVersion(it) }
                }
            }
        } catch (e: Exception) {
            logValue("checkUpdateRequest failed, reason is $e", "Request")
            configSource.onException(e.message ?: "", e)
        }
    }

    private fun notifyItemExists(configItem: ConfigItem) {
        // Code -5 tells the listener the local copy already matches or exceeds the server version.
        stateListener.onConfigLoadFailed(configItem.getType()!!, configItem.getConfigId()!!, -5, IllegalArgumentException("配置项已存在。"))
    }

    /**
     * Code -8 reports a removed item. The given version, either the local version or -1 from
     * handleConfigItems, is placed in the message after the id.
     */
    private fun notifyItemRemoved(configItem: ConfigItem, localVersion: Int) {
        val message = "后台已删除停用配置，配置项code [" + configItem.getConfigId()!! + "" + localVersion + "]，请检查对应配置项是否正确！！"
        stateListener.onConfigLoadFailed(configItem.getType()!!, configItem.getConfigId()!!, -8, IllegalArgumentException(message))
    }

    private fun logValue(value: Any, tag: String) {
        logger.debug(tag, value.toString())
    }

    /**
     * Code -2. A null type becomes 0, but configId must be non-null.
     */
    private fun reportConfigError(configId: String?, type: Int?) {
        val message = "" + configId + "]，请检查配置后台对应配置项是否正确！！"
        logger.warn("DataSource", message)
        stateListener.onConfigLoadFailed(type ?: 0, configId!!, -2, IllegalArgumentException(message))
    }

    /**
     * Records the check time once, then notifies code -101 with type 0 for every requested id.
     */
    private fun reportRequestError(requestConfigList: List<ConfigRequest>) {
        retryPolicy.recordCheckTime(System.currentTimeMillis().toString())
        requestConfigList.forEach {
            stateListener.onConfigLoadFailed(0, it.configId!!, -101, IllegalStateException("" + it.configId + " 请求检查更新出错....."))
        }
    }

    /**
     * Downloads one item and loads it into the store for its type, returning state.isSuccess().
     * The state from configSource.fetchConfig collects the error code, message and extra params
     * across the download and store steps.
     */
    private fun downloadItem(context: Context, configItem: ConfigItem): Boolean {
        val networkType = DeviceInfo.getNetworkType(context)
        val state = configSource.fetchConfig(configItem)
        val tag = "" + configItem.getConfigId() + "]"
        logValue("检查网络状态: 当前为「${if (configItem.getNetworkType() != 1) "有网络均可下载" else ""}」", tag)
        // items restricted to WIFI are skipped when the device is on another network
        if (configItem.getNetworkType() == 1 && (configItem.getNetworkType() != 1 || networkType != "WIFI")) {
            statusCodes.add(1)
            state.setNetworkFlag(-12)
            val message = "当前设备网络类型 [" + networkType + "] 与" + "下载配置项：" + configItem.getConfigId() + " 设置网络类型 [WIFI]" + " 不匹配 ,请检查当前设置网络..."
            stateListener.onConfigLoadFailed(configItem.getType()!!, configItem.getConfigId()!!, state.getErrorCode(), IllegalStateException(message))
            return false
        }
        return try {
            // The retry delay from retryPolicy is passed to DownloadTask as an Int.
            val downloadTask = DownloadTask(
                dirConfig,
                httpClient,
                state,
                configItem,
                signatureKey,
                retryPolicy.getRetryDelay().toInt()
            )
            val downloadResult = downloadTask.execute()
            // Only a compressed result is handed to a store; any other result is just logged, and
            // the outcome rests on state.
            if (downloadResult.isCompressed) {
                logValue(
                    "" + downloadResult.configInfo?.configId + "]下载校验成功，文件目录为: " + downloadResult.compressedPath,
                    tag
                )
                // Type 2 goes to a file store, 1 to a database store and 3 to a patch task; other
                // types are only logged.
                when (configItem.getType()) {
                    2    -> {
                        logValue("" + downloadResult.configInfo?.configId + "] 并存放至文件目录", tag)
                        FileConfigStore(
                            dirConfig,
                            downloadResult,
                            state
                        ).loadConfig()
                    }
                    1    -> {
                        logValue("" + downloadResult.configInfo?.configId + "", tag)
                        DatabaseConfigStore(
                            dirConfig,
                            downloadResult,
                            state
                        ).loadConfig()
                    }
                    3    -> {
                        logValue("" + downloadResult.configInfo?.configId + "", tag)
                        ConfigPatchTask(
                            dirConfig,
                            downloadResult,
                            state
                        ).execute()
                    }
                    else -> logValue("未知的配置项" + downloadResult.configInfo?.configId + "", tag)
                }
            } else {
                logValue("" + downloadResult.configInfo?.configId + "", tag)
            }
            state.isSuccess()
        } catch (t: Throwable) {
            // Any Throwable, Errors included, is recorded in state and yields false.
            state.reportError(t)
            false
        } finally {

            // finally runs after both success and exception, so this also reports store steps that
            // marked state as failed without throwing.
            if (!state.isSuccess()) {
                stateListener.onConfigLoadFailed(configItem.getType()!!, configItem.getConfigId()!!, state.getErrorCode(), IllegalStateException("" + configItem.getConfigId() + "" + state.getErrorMessage()))
                val info = DeviceInfo.getNetworkType(context)
                logValue("cloudConfig:[" + configItem.getConfigId()!! + "].... 下载失败了,当前网络状态：" + info, tag)
                if (info == "UNKNOWN") {
                    statusCodes.add(0)
                }
                if (info == "WIFI" && configItem.getNetworkType() == 1) {
                    statusCodes.add(1)
                }
            }
            // An event is recorded whenever state yields extra params, on success or failure.
            val extraParams = state.getExtraParams(context)
            extraParams?.apply {
                configSource.recordEvent(context, "10010", "10011", this)

            }
        }
    }

    /**
     * Returns false at the first requested id missing from the response items, after notifying it
     * with code -11. Extra ids in the response are allowed, and null or empty items pass.
     */
    private fun validateResponse(requestConfigList: List<ConfigRequest>, response: CheckUpdateConfigResponse): Boolean {

        val responseConfigKeys = CopyOnWriteArrayList<String>()
        if (!response.getItems().isNullOrEmpty()) {
            response.getItems()!!.forEach { responseConfigKeys.add(it.getConfigId()!!) }
            requestConfigList.forEach {
                if (!responseConfigKeys.contains(it.configId)) {
                    stateListener.onConfigLoadFailed(0, it.configId!!, -11,
                        IllegalStateException("response config_code:" + responseConfigKeys +
                                " no match request config_code:" + it.configId + ", response data:" + response.getItems()))
                    return false
                }
            }
        }
        return true
    }

    /**
     * Applies each server item by its version and returns whether every download attempted here
     * succeeded. Items skipped as existing, removed or disabled do not lower the result.
     */
    private fun handleConfigItems(context: Context, configItems: List<ConfigItem>, productId: String): Boolean {
        var isAllDownloaded = true
        for (configItem in configItems) {
            // A null server version is treated as 0, the disabled case.
            val maxVersion = configItem.getVersion() ?: 0
            val localVersion = getLocalVersion(configItem.getConfigId()!!)
            if (maxVersion > 0) {
                if (localVersion == maxVersion) {
                    notifyItemExists(configItem)
                    continue
                }
                if (localVersion > maxVersion) {
                    if (configItem.getType() == 3) {
                        notifyItemRemoved(configItem, localVersion)
                    } else {
                        notifyItemExists(configItem)
                    }
                    continue
                }
                logValue("start download ConfigItem: $configItem", "Down[" + configItem.getConfigId() + "]")
                stateListener.onConfigNewVersion(configItem.getType()!!, configItem.getConfigId()!!, maxVersion)
                synchronized(lock) { pendingConfigIds.add(configItem.getConfigId()!!) }
                // `and` evaluates both sides, so downloadItem runs for every item even after an
                // earlier failure; for example, results true, false, true give false.
                isAllDownloaded = isAllDownloaded and downloadItem(context, configItem)
            } else if (maxVersion == -1) {
                if (configItem.getType() != 3) {
                    val configKey = configItem.getConfigId()!!
                    val existFile = File(dirConfig.configPath(configKey, getLocalVersion(configKey), configItem.getType()!!))
                    if (existFile.exists()) {
                        dirConfig.removeConfigFile(configKey, configItem.getType()!!, existFile)
                        logValue("start delete local ConfigItem: $existFile", "Clean")
                        stateListener.onConfigUpdated(
                            configItem.getType()!!,
                            configItem.getConfigId()!!,
                            maxVersion,
                            existFile.path
                        )
                    } else {
                        logValue("unavailable module was found $configKey", "Clean")
                        notifyItemRemoved(configItem, maxVersion)
                    }
                } else {
                    notifyItemRemoved(configItem, localVersion)
                }
            } else if (maxVersion == -2) {
                reportConfigError(configItem.getConfigId()!!, configItem.getType())
            } else if (maxVersion == 0) {
                val message = "后台已停用配置，配置项code [" + configItem.getConfigId()!! + "]，请检查对应配置项是否正确！！"
                logger.warn("DataSource", message)
                stateListener.onConfigLoadFailed(configItem.getType() ?: 0, configItem.getConfigId()!!, -3, IllegalArgumentException(message))
            }
        }
        // The last check time under productId + "-lastCheckUpdateTime" is saved only when
        // isAllDownloaded is still true.
        if (isAllDownloaded) {
            controller.delayManager.saveLastCheckUpdateTime(productId + ("-lastCheckUpdateTime"), System.currentTimeMillis())
        }
        return isAllDownloaded
    }

    /**
     * Removes the id from pending downloads under the same lock used when adding it. Ids not
     * present are ignored.
     */
    fun removePendingConfig(configId: String, type: Int, version: Int) {
        synchronized(lock) {
            if (pendingConfigIds.contains(configId)) {
                pendingConfigIds.remove(configId)
            }
        }
    }

    /**
     * Returns true at once; the actual check runs later on TaskDispatcher, and its outcome reaches
     * the caller only through the listener.
     */
    fun requestUpdate(context: Context, productId: String, configs: List<String>): Boolean {
        TaskDispatcher.post {
            // Null or empty ids are dropped before requests are built.
            val realConfigList = configs.filter { !it.isNullOrEmpty() }
            val requestConfigList = realConfigList.map { ConfigRequest(it, getLocalVersion(it)) }
            val host = areaHost.host
            // With no host, the listener gets the current network type, and every id is reported
            // as a request failure without any request being sent.
            if (host.isNullOrEmpty()) {
                stateListener.onNetworkChanged(DeviceInfo.getNetworkType(context))
                reportRequestError(requestConfigList)
            } else {
                checkUpdate(context, requestConfigList, productId)
            }
            // After either branch finishes, delayTaskScheduled is replaced with a new
            // AtomicBoolean set to false.
            controller.delayTaskScheduled = AtomicBoolean(false)
        }
        return true
    }


}
