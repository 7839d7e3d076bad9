package com.heytap.nearx.cloudconfig

import android.content.Context
import com.heytap.nearx.cloudconfig.api.DataProvider
import com.heytap.nearx.cloudconfig.api.DataSource
import com.heytap.nearx.cloudconfig.bean.ConfigBean
import com.heytap.nearx.cloudconfig.bean.ConfigStatus
import com.heytap.nearx.cloudconfig.core.ConfigKey
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Used as a factory function; every call returns a new, empty map, so callers that share one must
 * keep the returned instance.
 */
internal object InstanceCacheFactory : () -> ConcurrentHashMap<ConfigKey, WeakReference<CloudConfigCtrl>> {
    override fun invoke(): ConcurrentHashMap<ConfigKey, WeakReference<CloudConfigCtrl>> = createCache()

    fun createCache(): ConcurrentHashMap<ConfigKey, WeakReference<CloudConfigCtrl>> {
        return ConcurrentHashMap()
    }
}

private class StateChangeHandler(private val provider: DataProvider,
                                 private val configBean: ConfigBean,
                                 private val cloudConfig: CloudConfigCtrl,
                                 private val index: Int,
                                 private val tag: String) : ((Int) -> Unit) {
    override fun invoke(state: Int) {
        // Pushes id, version and digest to the provider only when the config loaded successfully
        // or was served from cache.
        if (ConfigStatus.isSuccess(configBean.status) || ConfigStatus.isCacheHit(configBean.status)) {
            provider.update(configBean.configId, configBean.version, configBean.digest)
        }
    }
}

internal class AssetHosts(private val fileName: String, private val context: Context) : DataSource {
    @Throws(IOException::class)
    override fun load(): ByteArray {
        // Reads the whole asset into memory at once; a failure to open propagates as IOException.
        val ins = context.applicationContext.assets.open(fileName)
        val array = ins.readBytes()
        ins.close()
        return array
    }
}
