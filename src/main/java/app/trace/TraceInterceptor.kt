package app.trace

import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.NetResponse

/** Traces a sampled share of the requests it runs through [intercept] and records their segments. */
interface TraceInterceptor {
    /** Percent of requests sampled. */
    fun getSamplingRatio(): Int

    fun recordSegment(segment: TraceSegment)

    /**
     * processChain sends the request further along and gives back its response.
     */
    fun intercept(request: NetRequest, method: String, processChain: (NetRequest) -> NetResponse): NetResponse
}
