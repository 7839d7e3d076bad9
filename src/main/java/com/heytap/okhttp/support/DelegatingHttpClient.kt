/*
 * Adapts a NetRequestHandler to the HttpClient interface by handing each request to its doRequest
 * and returning that response; an IOException thrown there reaches the caller.
 */
package com.heytap.okhttp.support

import base.net.common.api.NetRequestHandler
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.NetResponse
import java.io.IOException

/**
 * 把请求交给底层的请求处理器执行
 */
class DelegatingHttpClient(
    private val delegate: NetRequestHandler
) : HttpClient {
    @Throws(IOException::class)
    override fun execute(request: NetRequest): NetResponse = delegate.doRequest(request)
}
