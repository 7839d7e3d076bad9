/*
 * Fetches a config item's payload over HTTP, keeping the body in memory, and hands the bytes to
 * ConfigStreamLoader. That loader resolves each config id to the request's trace, or to a new
 * ConfigBean for this DirConfig when the request has none.
 */
package com.heytap.nearx.cloudconfig.delay.store

import com.heytap.nearx.cloudconfig.api.ConfigLoadTask
import com.heytap.nearx.cloudconfig.bean.ConfigBean
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.delay.DirConfig
import com.heytap.nearx.cloudconfig.trace.ConfigRequest
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.net.NetRequest
import java.io.ByteArrayInputStream
import java.io.IOException

/**
 * Downloads a config's signed stream from its item's URL and checks it (see [ConfigStreamLoader]);
 * a download that fails with an I/O error is tried once more after [retryDelay] milliseconds.
 */
internal class DownloadTask(
    private val dirConfig: DirConfig,
    private val httpClient: HttpClient,
    private val state: ConfigRequest,
    private val configItem: ConfigItem,
    private val signatureKey: String,
    private val retryDelay: Int
) : ConfigLoadTask {

    /**
     * Only an IOException leads to the second try. The IllegalStateException thrown for a failed
     * response is not retried, and a second failure propagates to the caller.
     */
    override fun execute(): ConfigData {
        val body = try {
            download()
        } catch (e: IOException) {
            // With retryDelay 0 or less, the second try starts at once.
            if (retryDelay > 0) Thread.sleep(retryDelay.toLong())
            download()
        }
        return ConfigStreamLoader(dirConfig, ByteArrayInputStream(body), signatureKey) { id ->
            state.trace(id) ?: ConfigBean(dirConfig, id)
        }.getData()
    }

    private fun download(): ByteArray {
        // A null URL is passed on as an empty string.
        val request = NetRequest.NetRequestBuilder().url(configItem.getUrl() ?: "").setTimeout(10_000, 10_000, -1).build()
        val response = httpClient.execute(request)
        val body = response.body()
        // An unsuccessful response or a missing body becomes an exception carrying the config id,
        // status code and message.
        if (!response.isSuccessful || body == null) {
            throw IllegalStateException("download of ${configItem.getConfigId()} failed: ${response.code()} ${response.message()}")
        }
        return body
    }
}
