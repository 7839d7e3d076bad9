/*
 * Applies caller-supplied header edits to a request that opts in, logs the request, sends it down
 * the chain and then lets response-header handlers read the reply before it goes through
 * AppConfVerUtil. Each request handler returns key/value pairs: an empty value removes the header,
 * TAP-APP-CONF-VER is merged with the values already on the request, and any other key replaces
 * its header. The config version a handler supplies is kept in a local and handed to the response
 * step, so nothing is shared between concurrent calls. Failures are logged and rethrown unchanged.
 */
package com.heytap.okhttp.support

import com.heytap.nearx.okhttp.extension.util.AppConfVerUtil
import com.heytap.nearx.okhttp.extension.util.isEnableCustomizeHeader
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * @Description:  配置用户自定义请求头和响应头的处理拦截器
 */
class HeaderInterceptor(internal val heyCenter: HeyCenter?) : Interceptor {

    /**
     * Null when heyCenter is null, so every logging call below is skipped in that case.
     */
    private val logger by lazy { heyCenter?.logger }

    companion object {
        private const val TAG = "SpecialCallServerStub"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request() //原始请求
        // This request's own config version; the interceptor is shared by the client's calls.
        var appConfVer = ""
        if (request.isEnableCustomizeHeader()) {
            heyCenter?.reqHeaderInterceptors?.let { interceptors ->
                request = request.newBuilder().apply {
                    // Handlers run in list order, and header() replaces earlier values, so a later
                    // handler wins for a repeated key; inside this block request still names the
                    // original request, so URLs and existing headers are read from it, not from
                    // earlier edits.
                    interceptors.forEach { interceptor ->
                        interceptor.handleRequestHeader(request.url().toString()).forEach { (key, value) ->
                            if (value.isEmpty()) {
                                // An empty value means remove, so a handler cannot set a header to
                                // an empty string.
                                removeHeader(key)
                            } else {
                                // If several handlers return this key, appConfVer keeps the value
                                // from the last one.
                                if (key == "TAP-APP-CONF-VER") {
                                    appConfVer = value
                                    //原始请求头的配置文件版本号的Value
                                    val originalHeaderValues =
                                        request.headers().values(key).toList()
                                    // The merged result replaces every existing value of this
                                    // header with one value.
                                    header(
                                            key,
                                            AppConfVerUtil.mergeConfVer(
                                                    value,
                                                    originalHeaderValues
                                            )
                                    )
                                } else {
                                    header(key, value)
                                }
                            }
                        }
                    }
                }.build()
            }
        }

        logger?.info(TAG, "request online : url:${request.url},\n ")
        logger?.info(
                TAG,
                "request online:host${request.url.host()} \n headers ${request.headers()}"
        )

        try {
            val rawResponse = chain.proceed(request)
            // Handlers only get a lookup into rawResponse headers; whatever they return is ignored
            // and the response is not changed here.
            heyCenter?.rspHeaderInterceptors?.let { interceptors ->
                interceptors.forEach { interceptor ->
                    interceptor.handleResponseHeader(request.url().toString()) {
                        rawResponse.header(it)
                    }
                }
            }
            // This uses the config version this request was sent with; it stays empty if the
            // request did not opt in or no interceptor gave one.
            val response = AppConfVerUtil.processResponse(rawResponse, appConfVer)
            logger?.info(
                    TAG,
                    "response online : code:${response.code} ,url:${request.url}"
            )
            logger?.info(
                    TAG,
                    "response online: host:${request.url.host()},headers:${response.headers()}"
            )
            return response
        } catch (t: Throwable) {
            logger?.error(TAG, "call server failed", t)
            throw t
        }
    }
}
