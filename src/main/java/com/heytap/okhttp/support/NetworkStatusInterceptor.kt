/*
 * Reports whether a call reached its server, keyed by host and port, to a DnsEventSink component,
 * but only while the ReportSwitch component is enabled. A received response is reported with its
 * status code, while connect errors and socket timeouts are reported as failures and then
 * rethrown. Other exceptions pass through without any report.
 */
package com.heytap.okhttp.support

import httpdns.core.api.DnsEventSink
import common.net.base.api.ReportSwitch
import common.net.base.bean.RequestTag
import common.net.base.util.sanitize
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.tap.ConnectFailureException
import com.heytap.nearx.taphttp.core.HeyCenter
import java.net.ConnectException
import java.net.SocketTimeoutException

/**
 * @Description:  服务器网络状况上报拦截器（上报网络正异常）
 */
class NetworkStatusInterceptor(private val heyCenter: HeyCenter?) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        return try {
            // 网络请求
            val response = chain.proceed(request)
            // 依据接口逻辑考虑是否上报网络状态,http的状态码是需要
            reportResponse(request, response)
            // 业务回调
            response
        } catch (exception: ConnectException) {
            reportStatus(request, exception.toString().sanitize(), false)
            throw exception
        } catch (exception: SocketTimeoutException) {
            heyCenter?.logger?.warn("SpecialConnectionStub", "will mark failed when SocketTimeoutException")
            reportStatus(request, exception.toString().sanitize(), false)
            throw exception
        } catch (throwable: ConnectFailureException) {
            val throwableCause: Throwable? = throwable.cause
            // A ConnectFailureException is reported only when its cause is a connect error or
            // socket timeout; with any other cause or no cause it is rethrown unreported.
            if (throwableCause != null && (throwableCause is ConnectException || throwableCause is SocketTimeoutException)) {
                reportStatus(request, throwable.toString().sanitize(), false)
            }
            throw throwable
        }
    }

    private fun reportResponse(request: Request, response: Response) {
        val code = response.code
        // For example 502 or 399 is reported as a failure, while 404 or 500 counts as success,
        // since only these codes are treated as a broken connection.
        val status = when (code) {
            // 399 和网关类错误码标记为失败
            399, 501, 502, 503, 504 -> false
            // 其余标记为成功
            else -> true
        }

        reportStatus(request, "rsp code $code", status)
    }

    private fun reportStatus(request: Request, msg: String, status: Boolean) {
        val reportSwitch = heyCenter?.getComponent(ReportSwitch::class.java)
        // The tag may be absent, so a nullable value is passed to sanitize before reporting.
        val tagEntity = request.tag(RequestTag::class.java)
        val dnsSink = heyCenter?.getComponent(DnsEventSink::class.java)
        // Both components must be present and the switch enabled; with a null heyCenter nothing is
        // ever reported.
        if (reportSwitch?.isEnabled() == true && dnsSink != null) {
            dnsSink.onConnectResult(
                    request.url.host(),
                    request.url.port(),
                    (tagEntity?.value).sanitize(),
                    status,
                    msg
            )
        }
    }
}
