/*
 * Traces one network call by building a span from the request URL, method and Host header, and
 * sampling it by the configured ratio. A sampled request gets trace headers. Its span then gets
 * the target IP, end time and status, or error details, and is recorded through a SegmentRecorder.
 */
package app.trace

import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.NetResponse
import net.httpdns.core.util.TimeProvider
import java.io.IOException

/**
 * 应用层追踪拦截器
 *
 * 被采样的请求会带上 traceId/level 请求头，
 * 请求结束（包括出错）后记录该 segment。
 */
class AppTraceInterceptor(
    private val settings: TraceSettings
) : TraceInterceptor {

    private val recorder = SegmentRecorder(settings)

    override fun getSamplingRatio(): Int = settings.samplingRatio

    override fun recordSegment(segment: TraceSegment) = recorder.record(segment)

    override fun intercept(
        request: NetRequest,
        method: String,
        processChain: (NetRequest) -> NetResponse
    ): NetResponse {
        val rawSpan = TraceHolder.build(request.url(), method, request.headers["Host"])
        // A null sample means the request is not traced and goes straight down the chain.
        val sampled = TraceHolder.sample(rawSpan, getSamplingRatio()) ?: return processChain(request)

        val response: NetResponse
        try {
            request.headers.put("traceId", sampled.traceId ?: "")
            request.headers.put("level", sampled.level ?: "")
            response = processChain(request)
            sampled.targetIp = response.headers()["targetIp"] ?: ""
            sampled.endTime = TimeProvider.now()
            sampled.statusCode = response.code().toString()
        } catch (t: IOException) {
            sampled.endTime = TimeProvider.now()
            sampled.statusCode = "error"
            sampled.errorMessage = t.toString()
            // The span is filled before the exception is rethrown, so the failure still gets
            // recorded in finally.
            throw t
        } catch (t: RuntimeException) {
            sampled.endTime = TimeProvider.now()
            sampled.statusCode = "error"
            sampled.errorMessage = t.toString()
            throw t
        } finally {
            // Any recording failure is swallowed, so it never replaces the response or the
            // original exception.
            try { recordSegment(sampled) } catch (e: Throwable) {}
        }
        return response
    }

    companion object
}
