/*
 * Sends one cloud-config update check as an HTTP request and turns the reply into a
 * CheckUpdateConfigResponse. checkUpdate builds the request from the product id and match
 * conditions. doRequest encodes it into the URL query, runs it on the HttpClient and decodes the
 * reply. A successful reply also passes its interval header to the controller's delay manager
 * under a per-product key.
 */
package com.heytap.nearx.cloudconfig.delay

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.ClientInfo
import com.heytap.nearx.cloudconfig.bean.ConfigRequest
import com.heytap.nearx.cloudconfig.bean.gunzip
import com.heytap.nearx.cloudconfig.bean.gzip
import com.heytap.nearx.cloudconfig.params.MatchConditions
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.NetResponse
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeoutException

class CheckUpdateRequester(
    private val client: HttpClient,
    private val cloudConfigCtrl: CloudConfigCtrl,
    private val productId: String,
    private val matchConditions: MatchConditions
) {
    private val logger = cloudConfigCtrl.logger

    /**
     * Key under which the interval header value is saved; for example, product id "p1" gives
     * "p1-intervalParameter", so each product id keeps its own saved value.
     */
    private val intervalParamKey = "$productId$KEY_REQUEST_INTERVAL"

    private fun doRequest(url: String, request: CheckUpdateConfigRequest): CheckUpdateConfigResponse {
        // The request is encoded with its ADAPTER, gzipped, then URL-safe Base64 encoded, so the
        // bytes can travel as a query parameter without '+' or '/' needing escapes.
        val base64Body =
            Base64.getUrlEncoder().encodeToString(CheckUpdateConfigRequest.ADAPTER.encode(request).gzip())
        val built = buildRequestUrl(url, base64Body)

        val netRequest = NetRequest.NetRequestBuilder()
            .url(built)
            .addHeader(HEADER_CLOUD_CONF_PRODUCT_ID, request.productId ?: "")
            // connect, read, write timeout
            .setTimeout(10_000, 10_000, -1)
            .build()

        // Declared outside the try so the final fallback can still report the HTTP code when
        // decoding throws after a response arrived; it stays null when execute itself throws.
        var response: NetResponse? = null
        try {
            response = client.execute(netRequest)
            // Only a successful status with a body is decoded, and the body is gunzipped first,
            // mirroring how the request was compressed.
            return if (response.isSuccessful && response.body() != null) {
                savePartingMinutes(response)
                CheckUpdateConfigResponse.ADAPTER.decode(response.body()!!.gunzip()).apply {
                    logInfo("url: ${netRequest.url()} \n request: $request \n response: $this")
                }
            } else {
                logError("url: ${netRequest.url()} , request: $request \n error response: code[${response.code()}], reason: ${response.message()}, \n header[${response.headers()}],\n body:[${response.body()?.toString(Charsets.UTF_8)}] ")
                // A failed response becomes an otherwise empty response that carries the HTTP
                // code.
                CheckUpdateConfigResponse(response.code() ?: -1)
            }
        } catch (e: IOException) {
            logError("url: ${netRequest.url()} , request: $request \n error :$e ")
        } catch (e: TimeoutException) {
            logError("url: ${netRequest.url()} , request: $request \n error :$e  ")
        }
        // Reached only after a caught exception: returns the response code if execute had
        // returned, else -1.
        return CheckUpdateConfigResponse(response?.code() ?: -1)
    }

    private fun buildRequestUrl(checkUpdateUrl: String, body: String): String {
        // Joins the body with '&' when the URL already has a query, so "/check?a=1" becomes
        // "/check?a=1&body=...", and with '?' otherwise.
        return "$checkUpdateUrl${if (checkUpdateUrl.contains("?")) "&" else "?"}body=$body&cloudConfigVersion=2.4.2.1"
    }

    private fun savePartingMinutes(response: NetResponse) {
        // The header value is saved as text without parsing; the delay manager decides what it
        // means.
        val partingProductMinutes = response.headers()["parting-product-minutes"].toString()
        logger.info("partingProductMinutes", "partingProductMinutes is $partingProductMinutes")
        cloudConfigCtrl.delayManager.saveIntervalParams(intervalParamKey, partingProductMinutes)
    }

    private fun logInfo(message: Any, tag: String = "Request") {
        logger.info(tag, message.toString())
    }

    private fun logError(message: Any, tag: String = "Request") {
        logger.error(tag, message.toString())
    }

    /**
     * Client fields come from the instance's match conditions; [productVersion] is not sent.
     */
    fun checkUpdate(checkUpdateUrl: String, items: List<ConfigRequest>, productVersion: Int): CheckUpdateConfigResponse {
        // ClientInfo takes positional arguments, so this order must match its constructor.
        return doRequest(
            url = checkUpdateUrl,
            request = CheckUpdateConfigRequest(
                configRequests = items,
                productId = productId,
                clientInfo = ClientInfo(
                    matchConditions.deviceId,
                    matchConditions.model,
                    matchConditions.versionCode,
                    matchConditions.romVersion,
                    matchConditions.region,
                    matchConditions.osVersion,
                    matchConditions.buildNumber,
                    matchConditions.channel
                ),
                extensions = matchConditions.customParams
            )
        )
    }

    companion object {
        private const val KEY_REQUEST_INTERVAL = "-intervalParameter"
        private const val HEADER_CLOUD_CONF_PRODUCT_ID = "cloud_conf_product_id"
    }
}
