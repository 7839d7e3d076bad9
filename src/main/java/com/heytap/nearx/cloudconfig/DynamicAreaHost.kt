/*
 * Chooses the update host for a controller from its country code. initialize stores the controller
 * and, when a bundled hardcode resource exists, adds its bytes as a data source. The host getter
 * resolves again when the network is up and the country changed, the cached host is no longer
 * valid, or the last pick fell back. resolveHost derives a country host from a base host, checks
 * that DNS resolves it, and otherwise switches to a fixed CN or SEA host. Before initialize the
 * getter returns the last resolved host, which starts out empty.
 */
package com.heytap.nearx.cloudconfig

import android.net.Uri
import common.log.core.Logger
import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.api.AreaCode
import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.api.DataSource
import com.heytap.nearx.cloudconfig.cache.DomainCacheManager
import com.heytap.nearx.cloudconfig.env.AreaEnv
import com.heytap.nearx.cloudconfig.adapter.CountryCodeParameterHandler
import com.heytap.nearx.cloudconfig.utils.CloudLog
import com.heytap.nearx.cloudconfig.util.TypeUtils
import java.io.InputStream
import java.net.InetAddress

class DynamicAreaHost : AreaHost {

    companion object DynamicAreaHostCompanion {
        private const val TAG = "DynamicAreaHost"
        private val DEFAULT_ENTITY_CN = DomainEntry("CN", AreaCode.CN.host(), "", 0)
        private val defaultSeaEntity = DomainEntry("SEA", AreaCode.SEA.host(), "", 0)
        /**
         * 兜底使用的域名
         */
        private val configHost = Uri.parse(AreaEnv.configUrl("")).host ?: ""
        /**
         * Uses the CN entry's host when the URL has no host part.
         */
        private val cnHost = Uri.parse(AreaEnv.cnUrl()).host ?: DEFAULT_ENTITY_CN.host


    }

    /**
     * Set by initialize; the host getter checks isInitialized before reading it.
     */
    private lateinit var cloudConfig: CloudConfigCtrl

    //标识使用兜底域名
    @Volatile
    private var useFallback: Boolean = false

    private val fallbackHost: String = configHost

    @Volatile
    private var lastCountryCode: String? = ""

    /**
     * Last result of resolveHost; empty when the base host or the country code was empty.
     */
    @Volatile
    private var resolvedHost: String = ""


    //获取当前域名
    override val host: String
        get() {
            if (::cloudConfig.isInitialized) {
                //国家码为空时，重新获取国家码
                val countryCode = if (cloudConfig.matchConditions.region.isNullOrEmpty()) {
                    CountryCodeParameterHandler.resolveCountryCode(cloudConfig.context, cloudConfig.logger)
                } else {
                    cloudConfig.matchConditions.region
                }
                //联网开关是否打开，和网络状态
                val isConnected = TypeUtils.isConnected(cloudConfig.context)
                // Both the switch from the controller and the device connection must be up. The
                // cached host's validity is checked through DomainCacheManager.
                if (cloudConfig.isNetworkAvailable() && isConnected &&
                        (countryCode != lastCountryCode || !DomainCacheManager.instance.isValid(resolvedHost) || useFallback)) {
                    //联网开关打开且有网络时，如果当前国家码与上次国家码不一致，或者域名不存在或者基于时间判断过期，则需重新获取域名
                    lastCountryCode = countryCode
                    resolvedHost = resolveHost(countryCode, cloudConfig)
                }
                // Logs the chosen host, country and network state on every read after initialize.
                cloudConfig.let {
                    it.logger?.let { logger ->
                        logger.info(TAG, " 获取当前CDN域名为$resolvedHost  当前国家为$countryCode    联网开关为${cloudConfig.isNetworkAvailable()}  网络状态为 $isConnected")
                    }
                }
            } else {
                //config实例未初始化赋值时，直接返回当前域名
                return resolvedHost
            }

            return resolvedHost
        }

    /**
     * Runs from the controller's initialize, before loadConfigs, so the bundled source joins the
     * first load.
     */
    override fun initialize(cloudConfig: CloudConfigCtrl) {
        val logger = cloudConfig.logger
        this.cloudConfig = cloudConfig
        val countryCode = cloudConfig.matchConditions.region

        val stream = openHardcodeStream(cloudConfig.isDebug(), logger)
        if (stream != null) {
            // The bytes are read once here, and BuiltinHostSource returns this same array on every
            // load.
            val array = stream.readBytes()
            cloudConfig.addDataSource(BuiltinHostSource(array, this, cloudConfig, logger))
            stream.close()
        }
        logger.debug(TAG, ">>>>> 初始化域名服务，默认国家码为： $countryCode<")
    }

    /**
     * Release builds read the resource named hardcode_ followed by the fallback host through the
     * class loader; test builds ask TestEnv and log the error if that throws. A null result means
     * no bundled source is added.
     */
    private fun openHardcodeStream(isDebugEnv: Boolean, logger: Logger): InputStream? {
        val backupName = "hardcode_$fallbackHost"
        var stream: InputStream? = null
        if (!isDebugEnv) {
            val loader: ClassLoader? = RegionSource::class.java.classLoader
            loader?.run {
                stream = getResourceAsStream(backupName)
            }
        } else {
            try {
                stream = TestEnv.cloudConfigResource(backupName)
            } catch (ex: Exception) {
                logger.error(TAG, "无可用hardcode 配置:$backupName, $ex")
            }

        }

        return stream
    }

    private fun ensureScheme(host: String): String {
        return if (host.startsWith("http")) {
            host
        } else {
            "https://$host"
        }
    }

    /**
     * CN and OC use cnHost, and other codes use the fallback host. The first dot-separated label
     * gets a lowercase country suffix unless it contains cn: base x1.y.z with code ID gives
     * x1-id.y.z.
     */
    private fun resolveHost(countryCode: String?, cloudConfig: CloudConfigCtrl): String {
        var resolvedHost = ""
        val baseHost = when {
            countryCode == DEFAULT_ENTITY_CN.countryCode -> {
                cnHost
            }
            countryCode?.toUpperCase() == "OC" -> {
                cnHost
            }
            else -> {
                fallbackHost
            }
        }
        // Returns an empty string when the base host or the country code is empty.
        if (baseHost.isNotEmpty() && !countryCode.isNullOrEmpty()) {
            try {
                val prefix = baseHost.split('.')[0]
                resolvedHost = if (cloudConfig.isDebug()) {
                    TestEnv.cloudConfigUrl()
                } else {
                    // Any first label containing cn keeps the base host unchanged.
                    if (prefix.contains("CN".toLowerCase())) {//防止出现cn-cn的域名
                        baseHost
                    } else {
                        baseHost.replace(prefix, "$prefix-${countryCode.toLowerCase()}")
                    }
                }
                cloudConfig.logger.info(TAG, "根据国家，当前使用的域名是  $resolvedHost   ")
                // Reachability is a DNS lookup of the computed value. useFallback stays set after
                // a failure, so the next host read resolves again.
                useFallback = !isReachable(resolvedHost)
                if (useFallback) {
                    resolvedHost = when {
                        countryCode == DEFAULT_ENTITY_CN.countryCode || countryCode.toUpperCase() == "OC" -> {
                            if (cloudConfig.isDebug()) {
                                TestEnv.cloudConfigUrl()
                            } else {
                                DEFAULT_ENTITY_CN.host
                            }
                        }
                        else -> {
                            defaultSeaEntity.host
                        }
                    }
                } else {
                    //补齐地址协议头
                    resolvedHost = ensureScheme(resolvedHost)
                }
            } catch (ex: Exception) {
                // On an error it logs, and whatever resolvedHost held at that point is returned.
                cloudConfig.logger.info(TAG, "获取CDN域名出现错误  ${ex.message}")
            }
            cloudConfig.logger.info(TAG, "域名连通性判断完成，最终使用域名为  $resolvedHost")
            return resolvedHost
        } else {
            return ""
        }
    }

    /**
     * 判断某个域名是否可用
     * @param host 域名
     */
    private fun isReachable(host: String): Boolean {
        // Any resolution error counts as unreachable. The lookup blocks the calling thread.
        CloudLog.log(TAG, " 当前正在检查的host is  $host ")
        val addresses = try {
            InetAddress.getAllByName(host)
        } catch (e: Exception) {
            arrayOf<InetAddress>()
        }
        return addresses.isNotEmpty()
    }

    /**
     * Serves the bundled host config bytes read in initialize; load logs and returns the same
     * array each time.
     */
    internal class BuiltinHostSource(
            private val bs: ByteArray,
            private val host: DynamicAreaHost,
            private val cloudConfig: CloudConfigCtrl,
            private val logger: Logger
    ) : DataSource {

        override fun load(): ByteArray {
            logger.debug(TAG, ">>>>> 复制内置域名服务[${host.fallbackHost}] <<<<<<")
            return bs
        }
    }

}
