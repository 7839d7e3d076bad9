/*
 * Throttles body transfer when the client enables speed limiting, and otherwise passes the call
 * through untouched. The request body and the response body are each wrapped with the limiter and
 * detector from the client's speedDispatcher.
 */
package com.heytap.okhttp.support

import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.SpeedLimitRequestBody
import com.heytap.nearx.tap.SpeedLimitResponseBody

/**
 * @Description:  吐出/读取请求体/响应体数据限流拦截器
 */
class SpeedLimitInterceptor(private val client: OkHttpClient) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!client.enableSpeedLimit()) {
            return chain.proceed(chain.request())
        }

        // A request without a body is sent as is; otherwise it is rebuilt with the same method and
        // the wrapped body.
        val request = chain.request().let { request ->
            request.body()?.let { body ->
                request.newBuilder()
                    .method(
                        request.method(), SpeedLimitRequestBody(
                            body,
                            client.speedDispatcher.speedLimiter(),
                            client.speedDispatcher.speedDetector()
                        )
                    )
                    .build()
            } ?: request
        }

        val rsp = chain.proceed(request)

        // A response with a null body is returned unwrapped.
        return rsp.body?.let { body ->
            rsp.newBuilder().body(
                    SpeedLimitResponseBody(
                            body, client.speedDispatcher.speedLimiter(),
                            client.speedDispatcher.speedDetector()
                    )
            ).build()
        } ?: rsp
    }
}
